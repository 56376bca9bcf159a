package com.talvitec.gui.verifier;

import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The verification options the engine offers, one choice box per option.
 */
public class VerifierOptions extends JPanel {
	/**
	 * The option names, in the order of the description, and their choice boxes.
	 */
	private Vector<String> names = new Vector<String>();
	private Vector<JComboBox> boxes = new Vector<JComboBox>();

	public VerifierOptions() {
		super(new FlowLayout(FlowLayout.LEFT));
	}

	/**
	 * Builds the choice boxes from the engine's description: one line per option,
	 * "name|label|default|choice1,choice2,...". A value chosen before stays chosen while the
	 * option still offers it, so a reconnection keeps the user's choices.
	 */
	public void setOptions(String description) {
		// The old lists are kept until every new box is built, so each option can look up the
		// value chosen before by its name.
		Vector<String> oldNames = names;
		Vector<JComboBox> oldBoxes = boxes;
		names = new Vector<String>();
		boxes = new Vector<JComboBox>();
		removeAll();
		for (String line : description.split("\n")) {
			String[] fields = line.trim().split("\\|");
			// Lines with fewer than four fields, blank lines included, are skipped and make no
			// box.
			if (fields.length < 4) {
				continue;
			}
			Vector<String> choices = new Vector<String>(Arrays.asList(fields[3].split(",")));
			JComboBox box = new JComboBox(choices);
			box.setSelectedItem(fields[2]);
			int old = oldNames.indexOf(fields[0]);
			// The default stays selected unless the earlier choice is still one of the option's
			// choices.
			if (old >= 0 && choices.contains(oldBoxes.get(old).getSelectedItem())) {
				box.setSelectedItem(oldBoxes.get(old).getSelectedItem());
			}
			names.add(fields[0]);
			boxes.add(box);
			add(new JLabel(fields[1]));
			add(box);
		}
		// Components were removed and added, so the panel has to lay out and paint again.
		revalidate();
		repaint();
	}

	/**
	 * The chosen values as "name=value" pairs separated by single spaces.
	 */
	public String getOptionString() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) {
				s.append(' ');
			}
			// For example, options "trace" set to "1" and "search" set to "bfs" give "trace=1
			// search=bfs".
			s.append(names.get(i)).append('=').append(boxes.get(i).getSelectedItem());
		}
		return s.toString();
	}
}
