package com.talvitec.model.core2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A prototype-based model element. Properties not set locally are inherited from the prototype.
 * Listeners hear changes of this element's properties; the document hears every change in it.
 */
public class Element {
    protected Element prototype;
    protected Element parent;
    private LinkedHashMap<String, Property> properties = new LinkedHashMap<String, Property>();
    /**
     * Package-visible so that changes anywhere in the document can reach the document's listeners.
     */
    List<EventListener> listeners = new ArrayList<EventListener>();

    public Element(Element prototype) {
        this.prototype = prototype;
    }

    public Element getPrototype() {
        return prototype;
    }

    public Element getParent() {
        return parent;
    }

    public Document getDocument() {
        // A property's parent is its owner, so a label also finds its document.
        for (Element e = this; e != null; e = e.getParent()) {
            if (e instanceof Document) {
                return (Document) e;
            }
        }
        return null;
    }

    public Property getLocalProperty(String name) {
        return properties.get(name);
    }

    public boolean isPropertyLocal(String name) {
        return properties.containsKey(name);
    }

    /**
     * The local property, else the prototype's, else an empty property that is not stored.
     */
    public Property getProperty(String name) {
        Property p = properties.get(name);
        if (p == null && prototype != null) {
            // Follows the prototype chain as far as it goes.
            p = prototype.getProperty(name);
        }
        // Setting a value on this fresh property changes nothing stored; its value is null.
        return p != null ? p : new Property(this, name, null, null);
    }

    public Object getPropertyValue(String name) {
        return getProperty(name).getValue();
    }

    /**
     * The local properties in the order they were first set.
     */
    public List<Property> getLocalProperties() {
        // A copy, so the caller may set or remove properties while iterating.
        return new ArrayList<Property>(properties.values());
    }

    /**
     * Sets the value of a local property, creating it when needed with the prototype's property of
     * that name as its prototype, and tells the listeners.
     */
    public Property setProperty(String name, Object value) {
        Property p = properties.get(name);
        // Read before the change, including an inherited value, so listeners get the value that
        // was showing.
        Object old = getPropertyValue(name);
        if (p == null) {
            // The new local property inherits from the prototype's, so its own x, y and errors
            // still fall back to defaults.
            Property inherited = prototype != null ? prototype.getProperty(name) : null;
            p = new Property(this, name, inherited, value);
            properties.put(name, p);
        } else {
            // The existing Property object is kept, so commands and listeners holding it stay
            // valid.
            p.value = value;
        }
        firePropertyChanged(p, old, value);
        return p;
    }

    /**
     * Removes the local property, so the inherited value shows again.
     */
    void removeProperty(String name) {
        Property p = properties.remove(name);
        if (p != null) {
            // The new value reported is the inherited one now showing, or null.
            firePropertyChanged(p, p.value, getPropertyValue(name));
        }
    }

    /**
     * Puts back a property removed earlier, so commands holding it keep working.
     */
    void restoreProperty(Property p) {
        // Fires no event; SetPropertyCommand sets the value right after.
        properties.put(p.getName(), p);
    }

    private void firePropertyChanged(Property p, Object old, Object value) {
        Document doc = getDocument();
        // Copied first, so a listener may add or remove listeners while being told; the property's
        // own listeners come first.
        List<EventListener> all = new ArrayList<EventListener>(p.listeners);
        all.addAll(listeners);
        // Skipped for the document itself, whose listeners are already in the list.
        if (doc != null && doc != this) {
            all.addAll(doc.listeners);
        }
        for (EventListener l : all) {
            l.propertyChanged(p, p.getName(), old, value);
        }
    }

    void fireInsertion(Node parent, Node child, boolean inserted) {
        Document doc = getDocument();
        List<EventListener> all = new ArrayList<EventListener>(listeners);
        if (doc != null && doc != this) {
            all.addAll(doc.listeners);
        }
        for (EventListener l : all) {
            if (inserted) {
                l.afterInsertion(parent, child);
            } else {
                l.beforeRemoval(parent, child);
            }
        }
    }

    /**
     * True when the property holds Boolean.TRUE.
     */
    public boolean hasFlag(String name) {
        // null and any value other than Boolean.TRUE read as false.
        return Boolean.TRUE.equals(getPropertyValue(name));
    }

    public int getX() {
        return toInt(getPropertyValue("x"));
    }

    public int getY() {
        return toInt(getPropertyValue("y"));
    }

    public Color getColor() {
        return (Color) getPropertyValue("color");
    }

    private static int toInt(Object value) {
        // Missing or non-numeric values read as 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void addListener(EventListener listener) {
        // A listener is added at most once, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void accept(AbstractVisitor visitor) throws Exception {
        visitor.visitElement(this);
    }

    /**
     * Like accept, for visitors that throw no checked exception.
     */
    public void acceptSafe(AbstractVisitor visitor) {
        try {
            accept(visitor);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
