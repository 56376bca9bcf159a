/*
 * Shows each handled message in a modal error dialog, owned by the given frame and titled as
 * configured.
 */
package unnamed;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A message handler that shows messages in an error dialog.
 */
public final class ErrorReporter extends MessageHandler {
    public String title;
    public JFrame parent;

	public ErrorReporter(JFrame parent, String title) {
		this.title = title;
		this.parent = parent;
	}

    @Override
    public final boolean handleMessage(String message) {
		// The base handler runs first; the dialog then blocks until dismissed, and the result is
		// always true.
		super.handleMessage(message);
        JOptionPane.showMessageDialog(parent, message, this.title, JOptionPane.ERROR_MESSAGE);
		return true;
    }

    public final boolean reportException(Throwable ex, String origin) {
		// The exception text and origin are joined with no separator, so origin " in load" gives
		// "Caught unexpected java.io.IOException: boom in load".
		return handleMessage("Caught unexpected "+ex+origin);
    }
}
