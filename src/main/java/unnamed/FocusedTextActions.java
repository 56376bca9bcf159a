/*
 * Keeps one shared set of cut, copy, paste and delete actions aimed at the last focused editable
 * component. A focus-owner listener calls updateActions, which records the new owner and enables
 * actions by its type. When fired, the four action classes read the recorded component back
 * through getFocusedComponent.
 */
package unnamed;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.Action;
import javax.swing.JRootPane;
import javax.swing.text.JTextComponent;

import org.syntax.jedit.JEditTextArea;

public final class FocusedTextActions {
	public final Action cutAction = new CutAction(this), 
	                    copyAction = new CopyAction(this),
	                   pasteAction = new PasteAction(this),
	                  deleteAction = new DeleteAction(this);

	private KeyboardFocusManager focusManager
			= KeyboardFocusManager.getCurrentKeyboardFocusManager();
	private Component focusedComponent = null;

	{
		// Instance initializers run after the field initializers above, so the actions and the
		// focus manager already exist here. All four actions start disabled until the first focus
		// change.
		cutAction.setEnabled(false);
		copyAction.setEnabled(false);
		pasteAction.setEnabled(false);
		deleteAction.setEnabled(false);

		focusManager.addPropertyChangeListener("focusOwner",
				new FocusOwnerListener(this));
	}

	private void updateActions() {
		final Component focusOwner = focusManager.getFocusOwner();

		// Text components get all four actions, while a FocusableEditor gets only delete.
		if (focusOwner instanceof JTextComponent) {
			focusedComponent = focusOwner;

			cutAction.setEnabled(true);
			copyAction.setEnabled(true);
			pasteAction.setEnabled(true);
			deleteAction.setEnabled(true);
		} else if (focusOwner instanceof JEditTextArea) {
			focusedComponent = focusOwner;

			cutAction.setEnabled(true);
			copyAction.setEnabled(true);
			pasteAction.setEnabled(true);
			deleteAction.setEnabled(true);
		} else if (focusOwner instanceof FocusableEditor) {		
			focusedComponent = focusOwner;

			cutAction.setEnabled(false);
			copyAction.setEnabled(false);
			pasteAction.setEnabled(false);
			deleteAction.setEnabled(true);
		} else if (focusOwner == null || focusOwner instanceof JRootPane) {
			// ignore a null focus owner and the root pane
		} else {
			// Only owners of some other kind clear the target and disable everything. A null owner
			// or the root pane leaves the previous target and enabled states in place.
			focusedComponent = null;

			cutAction.setEnabled(false);
			copyAction.setEnabled(false);
			pasteAction.setEnabled(false);
			deleteAction.setEnabled(false);
		}
	}

	public static void onFocusChanged(FocusedTextActions actions) {
		actions.updateActions();
	}

	public static Component getFocusedComponent(FocusedTextActions actions) {
		return actions.focusedComponent;
	}
}
