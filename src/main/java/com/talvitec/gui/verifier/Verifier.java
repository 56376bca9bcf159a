package com.talvitec.gui.verifier;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.SystemModel;
import unnamed.VerifierProperty;
import unnamed.ZoomablePanel;

/**
 * The verifier tab: the queries of the document with the results of their last check, the
 * selected query's formula and comment, the engine's options and the status log.
 */
public class Verifier extends ZoomablePanel {
	/**
	 * Mark colours and names by status: unchecked, satisfied, not satisfied, maybe, error or in
	 * progress.
	 */
	private static final Color[] STATUS_COLORS = { Color.LIGHT_GRAY, Color.GREEN.darker(),
			Color.RED, Color.YELLOW.darker(), Color.BLACK };
	/**
	 * Both arrays are indexed by a query's status, which must be 0 to 4.
	 */
	private static final String[] STATUS_NAMES = { "Not checked", "Satisfied", "Not satisfied",
			"Maybe satisfied", "Error or in progress" };

	/**
	 * The engine's options for checking queries.
	 */
	public VerifierOptions options = new VerifierOptions();

	private SystemInspector inspector;
	private Document document;

	/**
	 * The queries value of the document as it was loaded; confirmDiscard compares with it.
	 */
	private Object loaded;

	/**
	 * The index of the query whose formula and comment the fields show, or -1.
	 */
	private int shown = -1;

	private DefaultListModel list = new DefaultListModel();
	private JList queries = new JList(list);
	private JTextArea formula = new JTextArea(3, 40);
	private JTextArea comment = new JTextArea(3, 40);
	private JTextArea status = new JTextArea(6, 40);

	/**
	 * Reloads the list when the queries of the document change, also through undo and redo.
	 */
	private AbstractEventListener queriesListener = new AbstractEventListener() {
		@Override
		public void propertyChanged(Property property, String name, Object oldValue,
				Object newValue) {
			// Only the queries property of the document shown here triggers a reload.
			if (name.equals("queries") && property.getParent() == document) {
				reload();
			}
		}
	};

	public Verifier(SystemInspector inspector, SystemModel document) {
		setLayout(new BorderLayout());
		this.inspector = inspector;

		queries.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList l, Object value, int index,
					boolean selected, boolean focused) {
				super.getListCellRendererComponent(l, value, index, selected, focused);
				final int s = ((VerifierProperty) value).status;
				setToolTipText(STATUS_NAMES[s]);
				setIcon(new Icon() {
					public void paintIcon(Component c, Graphics g, int x, int y) {
						g.setColor(STATUS_COLORS[s]);
						// A 10-pixel dot, inset by 2 inside the 16 by 14 icon.
						g.fillOval(x + 2, y + 2, 10, 10);
					}

					public int getIconWidth() {
						return 16;
					}

					public int getIconHeight() {
						return 14;
					}
				});
				return this;
			}
		});
		queries.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					// The commit runs before showSelected changes shown, so edits go to the query
					// they were made for.
					commit();
					showSelected();
				}
			}
		});
		// Edits reach the document when a field loses the focus.
		FocusAdapter commitOnExit = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit();
			}
		};
		formula.addFocusListener(commitOnExit);
		comment.addFocusListener(commitOnExit);
		status.setEditable(false);

		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
		buttons.add(button("Check", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
				SystemInspector.verifySelected(Verifier.this.inspector);
			}
		}));
		buttons.add(button("Insert", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertQuery();
			}
		}));
		buttons.add(button("Remove", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeQueries();
			}
		}));
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);

		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.setBorder(BorderFactory.createTitledBorder("Overview"));
		top.add(new JScrollPane(queries), BorderLayout.CENTER);
		top.add(east, BorderLayout.EAST);

		JPanel fields = new JPanel(new GridLayout(0, 1));
		fields.add(titled("Query", new JScrollPane(formula)));
		fields.add(titled("Comment", new JScrollPane(comment)));
		fields.add(titled("Options", options));
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(fields, BorderLayout.NORTH);
		bottom.add(titled("Status", new JScrollPane(status)), BorderLayout.CENTER);

		add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom), BorderLayout.CENTER);

		// A new document replaces the list.
		document.addObserver(new Observer() {
			public void update(Observable o, Object value) {
				setDocument((Document) value);
			}
		});
		setDocument((Document) document.value);
	}

	private static JButton button(String text, ActionListener action) {
		JButton b = new JButton(text);
		b.addActionListener(action);
		return b;
	}

	private static JPanel titled(String title, Component c) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));
		p.add(c);
		return p;
	}

	private void setDocument(Document d) {
		// Setting the same document again keeps the list, the statuses and the loaded value.
		if (d == document) {
			return;
		}
		if (document != null) {
			document.removeListener(queriesListener);
		}
		document = d;
		loaded = null;
		if (document != null) {
			document.addListener(queriesListener);
			// confirmDiscard compares this by reference. Any command that sets a new vector counts
			// as an edit, even when the content is equal.
			loaded = document.getPropertyValue("queries");
		}
		shown = -1;
		list.clear();
		reload();
	}

	/**
	 * The queries of the document, Strings[] {formula, comment}; a new vector when it has none.
	 */
	private Vector getQueries() {
		Object q = document != null ? document.getPropertyValue("queries") : null;
		// A missing value gives a fresh vector; adding to it does not reach the document.
		return q != null ? (Vector) q : new Vector();
	}

	/**
	 * Rebuilds the list from the document, keeping the selection and the status of every query
	 * whose formula is unchanged.
	 */
	private void reload() {
		int[] selected = queries.getSelectedIndices();
		Vector old = new Vector();
		for (int i = 0; i < list.size(); i++) {
			old.add(list.get(i));
		}
		// shown is reset before the list is cleared. Clearing fires selection events, and their
		// commit must not write the fields into the rebuilt list.
		shown = -1;
		list.clear();
		for (Object o : getQueries()) {
			String[] q = (String[]) o;
			VerifierProperty p = new VerifierProperty(q[0], q[1]);
			// Each old entry is matched at most once, so duplicate formulas take their statuses in
			// order. Old [A satisfied, A error] gives new [A, A] the same two statuses.
			for (int i = 0; i < old.size(); i++) {
				VerifierProperty was = (VerifierProperty) old.get(i);
				if (was.getFormula().equals(p.getFormula())) {
					p.status = was.status;
					old.remove(i);
					break;
				}
			}
			list.addElement(p);
		}
		// The selection is restored by position, minus any index past the new end.
		queries.setSelectedIndices(Arrays.stream(selected).filter(i -> i < list.size()).toArray());
		showSelected();
	}

	/**
	 * Shows the formula and comment of the selected query in the fields.
	 */
	private void showSelected() {
		shown = queries.getSelectedIndex();
		VerifierProperty p = shown >= 0 ? (VerifierProperty) list.get(shown) : null;
		formula.setText(p != null ? p.getFormula() : "");
		comment.setText(p != null ? p.comment : "");
		formula.setEnabled(p != null);
		comment.setEnabled(p != null);
	}

	/**
	 * Writes the fields back to the shown query as one undoable command, if they were edited.
	 */
	private void commit() {
		// shown can point past the end after queries are removed.
		if (shown < 0 || shown >= list.size()) {
			return;
		}
		VerifierProperty p = (VerifierProperty) list.get(shown);
		if (!formula.getText().equals(p.getFormula()) || !comment.getText().equals(p.comment)) {
			// The document's vector is copied, never changed in place, so the one kept in loaded
			// stays as loaded.
			Vector q = new Vector(getQueries());
			q.set(shown, new String[] { formula.getText(), comment.getText() });
			execute(q);
		}
	}

	private void execute(Vector q) {
		if (document != null) {
			document.execute(new SetPropertyCommand(document, "queries", q));
		}
	}

	/**
	 * Inserts an empty query after the selected one, or at the end, and selects it.
	 */
	private void insertQuery() {
		commit();
		// The new query goes after the last selected one. With 1 and 3 selected it is inserted at
		// 4.
		int at = queries.isSelectionEmpty() ? list.size() : queries.getMaxSelectionIndex() + 1;
		Vector q = new Vector(getQueries());
		q.add(at, new String[] { "", "" });
		// With no selection, the reload run by the command keeps none. The new query is then
		// selected and shown.
		queries.clearSelection();
		execute(q);
		queries.setSelectedIndex(at);
		formula.requestFocusInWindow();
	}

	/**
	 * Removes the selected queries.
	 */
	private void removeQueries() {
		commit();
		int[] selected = queries.getSelectedIndices();
		if (selected.length == 0) {
			return;
		}
		Vector q = new Vector(getQueries());
		// Removing from the highest index down keeps the lower indices valid. For [1, 3], index 3
		// goes first.
		for (int i = selected.length - 1; i >= 0; i--) {
			q.remove(selected[i]);
		}
		queries.clearSelection();
		execute(q);
	}

	/**
	 * The queries to check: the selected ones, or all when none is selected.
	 */
	public Vector getSelectedProperties() {
		commit();
		Vector v = new Vector();
		for (int i = 0; i < list.size(); i++) {
			// An empty selection means every query is checked.
			if (queries.isSelectionEmpty() || queries.isSelectedIndex(i)) {
				v.add(list.get(i));
			}
		}
		return v;
	}

	/**
	 * Appends a line to the status log. Status changes of the queries come with a log line, so
	 * the list is repainted here.
	 */
	public void log(String line) {
		status.append(line + "\n");
		status.setCaretPosition(status.getDocument().getLength());
		queries.repaint();
	}

	public void clear() {
		status.setText("");
	}

	/**
	 * Builds the option choices from the engine's option description.
	 */
	public void setOptions(String description) {
		options.setOptions(description);
	}

	/**
	 * True when the queries are as loaded, or when the user agrees to drop the edits.
	 */
	public boolean confirmDiscard() {
		commit();
		return document == null || document.getPropertyValue("queries") == loaded
				|| Main.choiceDialog.confirm("The queries have been edited. Discard the changes?");
	}

	/**
	 * Pending edits reach the document when another tab is shown.
	 */
	@Override
	public void deactivate() {
		commit();
	}
}
