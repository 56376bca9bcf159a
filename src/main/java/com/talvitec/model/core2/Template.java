package com.talvitec.model.core2;

/**
 * A template: locations and edges, with name, parameter and declaration properties.
 */
public class Template extends Node {
    public Template(Element prototype) {
        super(prototype);
    }

    /**
     * A new location of this template's document, not yet inserted.
     */
    public Location createLocation() {
        // The template must already be in a document, since the prototype comes from there.
        return new Location(getDocument().getPrototypes().location);
    }

    /**
     * A new edge of this template's document, not yet inserted.
     */
    public Edge createEdge() {
        // Same document requirement as createLocation.
        return new Edge(getDocument().getPrototypes().edge);
    }

    @Override
    public void accept(AbstractVisitor visitor) throws Exception {
        visitor.visitTemplate(this);
    }
}
