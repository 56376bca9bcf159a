package com.talvitec.model.core2;

/**
 * A bend point of an edge.
 */
public class Nail extends Node {
    public Nail(Element prototype) {
        super(prototype);
    }

    @Override
    public void accept(AbstractVisitor visitor) throws Exception {
        // Lets visitors treat nails apart from other nodes.
        visitor.visitNail(this);
    }
}
