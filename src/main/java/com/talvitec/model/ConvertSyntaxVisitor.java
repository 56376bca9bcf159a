/*
 * Converts location invariants and edge guards and assignments in a document. visitDocument resets
 * a list, descends the tree, and the overrides queue a SetPropertyCommand for each changed String
 * label. The location and edge overrides do not call super, so the descent stops at them.
 */
package com.talvitec.model;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.SetPropertyCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the old label syntax of a document: ":=" becomes "=" in assignments, and a top-level
 * "," between conditions becomes "&&" in guards and invariants. All changes are one undoable step.
 */
public class ConvertSyntaxVisitor extends AbstractVisitor {
    private final List<Command> commands = new ArrayList<Command>();

    @Override
    public void visitDocument(Document document) throws Exception {
        // Clearing first lets one visitor instance convert several documents.
        commands.clear();
        super.visitDocument(document);
        // Nothing is executed when no label changed, so no empty undo step is recorded.
        if (!commands.isEmpty()) {
            document.execute(commands.toArray(new Command[commands.size()]));
        }
    }

    @Override
    public void visitLocation(Location location) {
        convert(location, "invariant", false);
    }

    @Override
    public void visitEdge(Edge edge) {
        convert(edge, "guard", false);
        convert(edge, "assignment", true);
    }

    private void convert(Element element, String name, boolean assignment) {
        Object value = element.getPropertyValue(name);
        if (value instanceof String) {
            String text = (String) value;
            String converted = assignment ? text.replace(":=", "=") : conjunction(text);
            // An unchanged label queues no command.
            if (!converted.equals(text)) {
                commands.add(new SetPropertyCommand(element, name, converted));
            }
        }
    }

    /**
     * The conditions separated by top-level commas, joined with "&&".
     */
    private static String conjunction(String text) {
        StringBuilder b = new StringBuilder();
        // depth counts open brackets, so a comma inside them, as in f(a,b) or a[i,j], stays a
        // comma.
        int depth = 0, from = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                b.append(text.substring(from, i).trim()).append(" && ");
                from = i + 1;
            }
        }
        // Example: "x > 1, a[i,j] < 2" becomes "x > 1 && a[i,j] < 2"; without a top-level comma,
        // from stays 0 and the text is returned untrimmed.
        return from == 0 ? text : b.append(text.substring(from).trim()).toString();
    }
}
