package com.talvitec.model.core2;

/**
 * An edge between two locations of a template. Its nails are its children. Source and target are
 * the properties "source" and "target".
 */
public class Edge extends Node {
    public Edge(Element prototype) {
        super(prototype);
    }

    public Location getSource() {
        // The property holds the Location itself, not a name or index.
        return (Location) getPropertyValue("source");
    }

    public Location getTarget() {
        return (Location) getPropertyValue("target");
    }

    /**
     * A new nail of this edge's document, not yet inserted.
     */
    public Nail createNail() {
        // The edge must already be in a document, since the prototype comes from there.
        return new Nail(getDocument().getPrototypes().nail);
    }

    @Override
    public void accept(AbstractVisitor visitor) throws Exception {
        visitor.visitEdge(this);
    }
}
