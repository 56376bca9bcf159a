package com.talvitec.model.core2;

/**
 * Removes a node from its parent; undo puts it back in its place.
 */
public class RemoveElementCommand implements Command {
    private final Node node;
    private Node parent, previous;

    public RemoveElementCommand(Node node) {
        this.node = node;
    }

    public void execute() {
        // Parent and previous sibling are captured at each execute, so a redo removes the node
        // from wherever it is then.
        parent = (Node) node.getParent();
        previous = node.getPrevious();
        parent.remove(node);
    }

    public void undo() {
        // Goes back after its former previous sibling, or first when it had none.
        parent.insert(previous, node);
    }
}
