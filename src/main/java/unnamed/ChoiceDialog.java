package unnamed;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Asks the user a yes/no question in a dialog over the parent frame.
 */
public final class ChoiceDialog {
	public String title;
	public JFrame parent;

	public ChoiceDialog(JFrame parent, String title) {
		this.parent = parent;
		this.title = title;
	}

	/**
	 * True when the user answers yes; no and closing the dialog give false.
	 */
	public final boolean confirm(String message) {
		// A null parent uses JOptionPane's default frame.
		return JOptionPane.showConfirmDialog(parent, message, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
