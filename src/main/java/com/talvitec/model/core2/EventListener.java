package com.talvitec.model.core2;

/**
 * Listener of model changes. Property changes reach the listeners of the property and of its
 * element; insertions and removals reach the listeners of the parent. The document's listeners
 * hear every change in the document.
 */
public interface EventListener {
    void propertyChanged(Property property, String name, Object oldValue, Object newValue);

    void afterInsertion(Node parent, Node child);

    /**
     * Called before the child is unlinked, so its parent and neighbours can still be read.
     */
    void beforeRemoval(Node parent, Node child);
}
