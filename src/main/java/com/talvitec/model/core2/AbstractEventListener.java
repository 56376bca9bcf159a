package com.talvitec.model.core2;

/**
 * An event listener that ignores every event; subclasses override what they need.
 */
public abstract class AbstractEventListener implements EventListener {
    /**
     * Each event is a no-op, so overriding one needs nothing for the other two.
     */
    public void propertyChanged(Property property, String name, Object oldValue, Object newValue) {}

    public void afterInsertion(Node parent, Node child) {}

    public void beforeRemoval(Node parent, Node child) {}
}
