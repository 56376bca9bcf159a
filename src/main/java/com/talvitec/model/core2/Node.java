/*
 * Keeps each node's children as a doubly linked list: the parent holds first and last, and each
 * child holds its parent, next and previous. insert and remove relink the neighbours and the
 * parent's ends, then tell listeners; removal notifies before unlinking, so listeners still see
 * the child in place.
 */
package com.talvitec.model.core2;

/**
 * An element with an ordered list of child nodes.
 */
public class Node extends Element {
    private Node first, last, next, previous;

    public Node(Element prototype) {
        super(prototype);
    }

    public Node getFirst() {
        return first;
    }

    public Node getLast() {
        return last;
    }

    public Node getNext() {
        return next;
    }

    public Node getPrevious() {
        return previous;
    }

    /**
     * Inserts child after the given node, or first when after is null.
     */
    void insert(Node after, Node child) {
        child.parent = this;
        child.previous = after;
        // With after null the child goes ahead of the current first, so in an empty list it
        // becomes both first and last.
        child.next = after == null ? first : after.next;
        if (child.next != null) {
            child.next.previous = child;
        } else {
            last = child;
        }
        if (after != null) {
            after.next = child;
        } else {
            first = child;
        }
        fireInsertion(this, child, true);
    }

    void remove(Node child) {
        fireInsertion(this, child, false);
        if (child.previous != null) {
            child.previous.next = child.next;
        } else {
            first = child.next;
        }
        if (child.next != null) {
            child.next.previous = child.previous;
        } else {
            last = child.previous;
        }
        // Cleared so the detached child keeps no stale links into this list.
        child.parent = null;
        child.next = child.previous = null;
    }

    @Override
    public void accept(AbstractVisitor visitor) throws Exception {
        visitor.visitNode(this);
    }
}
