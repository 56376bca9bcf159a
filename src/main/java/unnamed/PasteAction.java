package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

import org.syntax.jedit.JEditTextArea;

/**
 * Pastes into whichever text component last held focus; does nothing when that component is null
 * or unsupported.
 */
public final class PasteAction extends AbstractAction {
	final FocusedTextActions owner;

	PasteAction(FocusedTextActions actions) { owner = actions; }

	public final void actionPerformed(ActionEvent event) {
		if (FocusedTextActions.getFocusedComponent(owner) instanceof JTextComponent)
			((JTextComponent)FocusedTextActions.getFocusedComponent(owner)).paste();
		else if (FocusedTextActions.getFocusedComponent(owner) instanceof JEditTextArea)
			((JEditTextArea)FocusedTextActions.getFocusedComponent(owner)).paste();
	}
}
