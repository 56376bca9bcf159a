package com.talvitec.model.core2;

/**
 * Inserts a node after another child of the parent, or first when after is null.
 */
public class InsertElementCommand implements Command {
    private final Node parent, after, child;

    public InsertElementCommand(Node parent, Node after, Node child) {
        this.parent = parent;
        this.after = after;
        this.child = child;
    }

    public void execute() {
        parent.insert(after, child);
    }

    public void undo() {
        // Redo inserts after the same node again, which must then still be a child of parent.
        parent.remove(child);
    }
}
