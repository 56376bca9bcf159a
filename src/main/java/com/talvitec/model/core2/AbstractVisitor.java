package com.talvitec.model.core2;

/**
 * Visitor of the document tree. By default a node visits its local properties and then its
 * children; a visitor that overrides a method without calling super stops the descent there.
 */
public abstract class AbstractVisitor {
    public void visitElement(Element element) throws Exception {
        // Only local properties are visited; values inherited from the prototype are not.
        for (Property p : element.getLocalProperties()) {
            p.accept(this);
        }
    }

    public void visitProperty(Property property) throws Exception {
        // A property visits its own local properties, such as the x and y of a label.
        visitElement(property);
    }

    public void visitNode(Node node) throws Exception {
        visitElement(node);
        // The next sibling is read first, so a visitor may remove the node it visits.
        for (Node n = node.getFirst(); n != null; ) {
            // An order that reads getNext after accept would lose the rest of the list when a node
            // is removed.
            Node next = n.getNext();
            n.accept(this);
            n = next;
        }
    }

    public void visitDocument(Document document) throws Exception {
        visitNode(document);
    }

    public void visitTemplate(Template template) throws Exception {
        visitNode(template);
    }

    public void visitLocation(Location location) throws Exception {
        visitNode(location);
    }

    public void visitEdge(Edge edge) throws Exception {
        visitNode(edge);
    }

    public void visitNail(Nail nail) throws Exception {
        visitNode(nail);
    }
}
