/*
 * Acts on the component FocusedTextActions last recorded, not on the current focus owner. The two
 * differ once focus has moved to a null owner or the root pane.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

import org.syntax.jedit.JEditTextArea;

/**
 * Deletes the selection in the last focused component, or forwards the event to a
 * FocusableEditor's own delete action.
 */
public final class DeleteAction extends AbstractAction {
	final FocusedTextActions owner;

	DeleteAction(FocusedTextActions actions) { owner = actions; }

	public final void actionPerformed(ActionEvent ev) {
		// Replacing the selection with an empty string removes it; with no selection nothing is
		// inserted and the text is unchanged. A FocusableEditor receives the same event object
		// unchanged.
		if (FocusedTextActions.getFocusedComponent(owner) instanceof JTextComponent)
			((JTextComponent)FocusedTextActions.getFocusedComponent(owner)).replaceSelection("");
		else if (FocusedTextActions.getFocusedComponent(owner) instanceof JEditTextArea)
			((JEditTextArea)FocusedTextActions.getFocusedComponent(owner)).setSelectedText("");
		else if (FocusedTextActions.getFocusedComponent(owner) instanceof FocusableEditor)
			((FocusableEditor)FocusedTextActions.getFocusedComponent(owner)).deleteAction.actionPerformed(ev);
	}
}
