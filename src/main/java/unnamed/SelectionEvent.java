package unnamed;

import java.util.EventObject;

/**
 * Tells a SelectionListener that the selection of its source changed.
 */
public class SelectionEvent extends EventObject {
    public SelectionEvent(Object source) {
        // Carries nothing but the source whose selection changed.
        super(source);
    }
}
