/*
 * Cuts the selection of the component FocusedTextActions last recorded, through the Swing text API
 * or the jEdit text area's own method. With any other component, or none, it does nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

import org.syntax.jedit.JEditTextArea;

public final class CutAction extends AbstractAction {
	final FocusedTextActions owner;

	CutAction(FocusedTextActions actions) { owner = actions; }

	public final void actionPerformed(ActionEvent event) {
		if (FocusedTextActions.getFocusedComponent(owner) instanceof JTextComponent)
			((JTextComponent)FocusedTextActions.getFocusedComponent(owner)).cut();
		else if (FocusedTextActions.getFocusedComponent(owner) instanceof JEditTextArea)
			((JEditTextArea)FocusedTextActions.getFocusedComponent(owner)).cut();
	}
}
