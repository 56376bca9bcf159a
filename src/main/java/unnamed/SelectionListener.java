package unnamed;

import java.util.EventListener;

/*
 * Listener that gets notified on selection changes.
 */
public interface SelectionListener extends EventListener {
    /**
     * Called with an event describing the new selection.
     */
    void selectionChanged(SelectionEvent n);
}
