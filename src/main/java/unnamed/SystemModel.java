package unnamed;

import java.util.Observable;

/**
 * Holds one value (a document, a selected element or a compiled system) and tells its observers
 * when another one is selected.
 */
public class SystemModel extends Observable {
    public Object value;

    public void select(Object value) {
        this.value = value;
        // Observable notifies only after setChanged; observers receive the new value as the
        // argument.
        setChanged();
        notifyObservers(value);
    }
}
