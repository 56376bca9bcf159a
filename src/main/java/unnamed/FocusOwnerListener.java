/*
 * Recomputes the FocusedTextActions state on each focus-owner change. It ignores the event's old
 * and new values and reads the focus owner afresh.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class FocusOwnerListener implements PropertyChangeListener {
	final FocusedTextActions owner;

	FocusOwnerListener(FocusedTextActions actions) { owner = actions; }

	public final void propertyChange(PropertyChangeEvent event) {
		FocusedTextActions.onFocusChanged(owner);
	}
}
