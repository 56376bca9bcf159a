/*
 * Records on every execute whether the property was local and its old value, so undo can write
 * that value back or drop the local property and let the prototype's value show.
 */
package com.talvitec.model.core2;

/**
 * Sets a property; undo restores the old value, or the inherited one when it was not local.
 */
public class SetPropertyCommand implements Command {
    private final Element element;
    private final String name;
    private final Object value;
    private boolean wasLocal;
    private Object oldValue;
    private Property removed;

    public SetPropertyCommand(Element element, String name, Object value) {
        this.element = element;
        this.name = name;
        this.value = value;
    }

    public void execute() {
        wasLocal = element.isPropertyLocal(name);
        oldValue = element.getPropertyValue(name);
        // On redo after a removing undo, the same Property object goes back before setting, so
        // commands that hold it keep working.
        if (removed != null) {
            element.restoreProperty(removed);
        }
        element.setProperty(name, value);
    }

    public void undo() {
        if (wasLocal) {
            element.setProperty(name, oldValue);
        } else {
            removed = element.getLocalProperty(name);
            element.removeProperty(name);
        }
    }
}
