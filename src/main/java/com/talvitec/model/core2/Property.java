package com.talvitec.model.core2;

/**
 * A named value of an element. A label property has properties of its own: x, y and errors.
 */
public class Property extends Element {
    private final String name;
    Object value;

    /**
     * The prototype is the inherited property of the same name, so a label's x and y fall back to
     * its defaults.
     */
    public Property(Element owner, String name, Property prototype, Object value) {
        super(prototype);
        // The owner becomes the parent, so getDocument works from a property.
        this.parent = owner;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void accept(AbstractVisitor visitor) throws Exception {
        visitor.visitProperty(this);
    }
}
