package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.List;

/**
 * A model document. Its children are its templates; the global declarations ("declaration"), the
 * system declarations ("system"), the queries ("queries", a Vector of String[] {formula,
 * comment}) and the file name ("title") are its properties. Changes made through execute can be
 * undone and redone.
 */
public class Document extends Node {
    /**
     * The label properties of locations and edges, in the order the model file lists them.
     */
    public static final String[] LOCATION_LABELS = { "invariant", "comments" };
    /**
     * The order matters: resolveXPath counts label[n] in this order, so reordering changes which
     * label a path names.
     */
    public static final String[] EDGE_LABELS = { "select", "guard", "synchronisation", "assignment", "comments" };

    private final PrototypeDocument prototypes;
    private final List<Command> undoStack = new ArrayList<Command>();
    private final List<Command> redoStack = new ArrayList<Command>();

    public Document(PrototypeDocument prototypes) {
        super(prototypes.document);
        this.prototypes = prototypes;
    }

    public PrototypeDocument getPrototypes() {
        return prototypes;
    }

    /**
     * Executes the commands as one undoable step and forgets what was undone.
     */
    public void execute(Command... commands) {
        // Several commands become one compound, so a single undo reverts them all; an empty call
        // still adds an undo step.
        Command c = commands.length == 1 ? commands[0] : new CompoundCommand(commands);
        c.execute();
        undoStack.add(c);
        // A new change makes the undone steps meaningless, so they can no longer be redone.
        redoStack.clear();
    }

    public void undo() {
        if (undoStack.isEmpty()) {
            throw new CannotUndoException();
        }
        // The most recent step is undone first and moves to the redo stack.
        Command c = undoStack.remove(undoStack.size() - 1);
        c.undo();
        redoStack.add(c);
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            throw new CannotRedoException();
        }
        Command c = redoStack.remove(redoStack.size() - 1);
        c.execute();
        undoStack.add(c);
    }

    /**
     * The first template with that name, or null.
     */
    public Template getTemplate(String name) {
        for (Node n = getFirst(); n != null; n = n.getNext()) {
            // Only the document's direct children are searched.
            if (n instanceof Template && name.equals(n.getPropertyValue("name"))) {
                return (Template) n;
            }
        }
        return null;
    }

    /**
     * A new template with its own empty declarations, not yet inserted.
     */
    public Template createTemplate() {
        Template t = new Template(prototypes.template);
        // A local value, so the template does not share the prototype's declarations.
        t.setProperty("declaration", "");
        return t;
    }

    /**
     * The element a path of the model file names, such as /nta/template[2]/transition[1]/label[3]
     * or /nta/declaration; null when nothing matches. Labels count the set label properties in
     * the order of LOCATION_LABELS and EDGE_LABELS.
     */
    public Element resolveXPath(String path) {
        String[] steps = path.split("/");
        // The path must start with "/": "/nta/template[2]" splits into "", "nta" and
        // "template[2]".
        if (steps.length < 2 || !steps[1].equals("nta")) {
            return null;
        }
        Element e = this;
        for (int i = 2; i < steps.length && e != null; i++) {
            String step = steps[i];
            // Indices count from 1 as in XPath; a step without brackets means the first.
            int index = 1;
            int open = step.indexOf('[');
            if (open >= 0) {
                // A non-numeric index throws NumberFormatException.
                index = Integer.parseInt(step.substring(open + 1, step.indexOf(']')));
                step = step.substring(0, open);
            }
            if (step.equals("template")) {
                e = nthChild(e, Template.class, index);
            } else if (step.equals("location")) {
                e = nthChild(e, Location.class, index);
            } else if (step.equals("transition")) {
                e = nthChild(e, Edge.class, index);
            } else if (step.equals("nail")) {
                e = nthChild(e, Nail.class, index);
            } else if (step.equals("label")) {
                // Every element that is not an edge counts the location labels.
                e = nthLabel(e, e instanceof Edge ? EDGE_LABELS : LOCATION_LABELS, index);
            } else {
                // Any other step names a local property such as "declaration"; inherited
                // properties do not match.
                e = e.isPropertyLocal(step) ? e.getLocalProperty(step) : null;
            }
        }
        // A null from any step ends the loop and is returned.
        return e;
    }

    private static Element nthChild(Element parent, Class<?> kind, int index) {
        if (!(parent instanceof Node)) {
            return null;
        }
        for (Node n = ((Node) parent).getFirst(); n != null; n = n.getNext()) {
            // Only children of that kind are counted; an index of 0 or less never matches and
            // gives null.
            if (kind.isInstance(n) && --index == 0) {
                return n;
            }
        }
        return null;
    }

    private static Element nthLabel(Element parent, String[] kinds, int index) {
        for (String kind : kinds) {
            Object value = parent.getPropertyValue(kind);
            // Only labels with non-empty text count: for an edge with just a guard and an
            // assignment, label[2] is the assignment.
            if (value != null && value.toString().length() > 0 && --index == 0) {
                return parent.getProperty(kind);
            }
        }
        return null;
    }

    @Override
    public void accept(AbstractVisitor visitor) throws Exception {
        visitor.visitDocument(this);
    }
}
