/*
 * A template location node; its accept hands visitors to visitLocation instead of visitNode.
 */
package com.talvitec.model.core2;

/**
 * A location of a template.
 */
public class Location extends Node {
    public Location(Element prototype) {
        super(prototype);
    }

    @Override
    public void accept(AbstractVisitor visitor) throws Exception {
        visitor.visitLocation(this);
    }
}
