/*
 * Lets the user pick an export format and a scale for a diagram export. chooseFormat stores the
 * given PSToEdit, fills the format list from it, shows the dialog and returns the chosen format,
 * or null after a cancel through Escape or the window close. The chosen scale is left in the
 * public scale field. The widget fields are expected to be filled in by the layout engine from the
 * XML description before the constructor uses them.
 */
package com.talvitec.gui;

import com.talvitec.model.io2.PSToEdit;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import unnamed.LayoutEngine;

/**
 * Dialog used to choose options when exporting diagrams to graphics.
 */
public class ExportOptions extends JDialog
{
	private String xmlUrl = "xml/ExportOptions.xml";
	private PSToEdit exporter;
	private String format;
	public double scale;
	public boolean monochrome = false;

// User interface elements
	private JComboBox  typeComboBox;
	private JButton okButton;
	private JTextArea           descriptionTextArea;
	private JCheckBox monochromeCheckBox;
	private JFormattedTextField scaleField;

	/**
	 * Flips monochrome on each call; neither saveSelection nor discardSelection changes it.
	 */
	public AbstractAction  toggleMonochromeAction = new AbstractAction()
	{ public final void actionPerformed(final ActionEvent e) { monochrome = !monochrome; } };

	public AbstractAction  okAction = new AbstractAction()
	{ public final void actionPerformed(final ActionEvent e) { saveSelection(); } };

	public AbstractAction  cancelAction = new AbstractAction()
	{ public final void actionPerformed(final ActionEvent e) { discardSelection(); } };

	public AbstractAction  selectedAction = new AbstractAction()
	{ public final void actionPerformed(final ActionEvent e) { updateDescription(); } };

	public ExportOptions(JFrame frame) throws Exception
	{
		super(frame);

		LayoutEngine engine = new LayoutEngine(this);
		engine.insert(xmlUrl, this);
		// scaleField must already be set by the layout engine here. Committing parses the field's
		// initial text, so getValue returns a Number even if the user never edits it; a parse
		// failure leaves the constructor as an exception.
		scaleField.commitEdit();
		
		// Escape anywhere in the dialog runs cancelAction, so it clears format just as the window
		// close below does.
		getLayeredPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getLayeredPane().getActionMap().put("cancel", cancelAction);
		
		addWindowListener(new WindowAdapter() { public final void windowClosing(final WindowEvent e) { discardSelection(); } }  );
		// With the default close, the dialog would be hidden without going through
		// discardSelection, and a format from an earlier use would be returned again.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}
	
    private void populateFormats()
    {
		// The TreeSet sorts the formats and drops duplicates, so the list appears in alphabetical
		// order.
		Set <String> formats = new TreeSet<String>(exporter.getFormats());
		Iterator<String> iterator = formats.iterator();

		// The dialog is used again for every export, so the list starts empty.
		this.typeComboBox.setModel(new DefaultComboBoxModel());
		while(iterator.hasNext())
			this.typeComboBox.addItem(iterator.next());
		
		// Adding the first item to the empty model selects it. If "eps" is not among the formats,
		// JComboBox keeps that selection, so with formats {pdf, svg} "pdf" stays selected.
		this.typeComboBox.setSelectedItem("eps");
    }

	public final String chooseFormat(String title, PSToEdit exporter)
	{
		getRootPane().setDefaultButton(okButton);
		// populateFormats and updateDescription both read exporter, so it is set first.
		this.exporter = exporter;
		populateFormats();
		setTitle(title);
		setVisible(true);
		// format is read as soon as setVisible returns. The result reflects this use of the dialog
		// only if setVisible blocks until okAction or a cancel disposes the dialog.
		return format;
	}

	private void updateDescription()
	{
		this.descriptionTextArea.setText(exporter.formatToDescription((String) typeComboBox.getSelectedItem()));
	}

	private void saveSelection()
	{
		this.format = (String)typeComboBox.getSelectedItem();
		// The field's value must be a Number; the constructor's commitEdit makes sure one exists
		// before the first OK.
		this.scale = ((Number)scaleField.getValue()).doubleValue();
		dispose();
	}

	private void discardSelection()
	{
		format = null;
		dispose();
	}
}
