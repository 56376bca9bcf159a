/*
 * Builds a SystemEditor on the Swing event thread for the default document and checks that the
 * template tree, the text fields and the declaration text editor all act on that one document,
 * with edits going through its undo history. Every step that touches Swing runs inside
 * EventQueue.invokeAndWait. The helper find walks the component hierarchy depth first to reach the
 * editor's inner widgets. A second test feeds the syntax token marker two lines and checks the
 * token ids it yields.
 */
package com.talvitec.gui.editor;

import static org.junit.Assert.*;

import com.talvitec.engine.Problem;
import com.talvitec.model.core2.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.text.Segment;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;
import org.syntax.jedit.tokenmarker.Token;

import unnamed.*;

/**
 * The editor tab on the new system (under xvfb): tree, text editor, problems.
 */
public class SystemEditorTest {
    /**
     * Children are searched before later siblings, so get(0) on the result is the first match in
     * depth-first order. Matches are appended to the caller's list, which is also returned.
     */
    static <T> List<T> find(Container c, Class<T> kind, List<T> found) {
        for (Component k : c.getComponents()) {
            if (kind.isInstance(k)) {
                found.add(kind.cast(k));
            }
            if (k instanceof Container) {
                find((Container) k, kind, found);
            }
        }
        return found;
    }

    @Test
    public void editsThroughTreeFieldsAndText() throws Exception {
        Document doc = new PrototypeDocument().load(getClass().getResource("/com/talvitec/resource/default.xml"));
        SystemModel model = new SystemModel();
        // A one-slot array lets the lambda hand the editor, built on the event thread, back to the
        // test thread.
        SystemEditor[] ed = { null };
        EventQueue.invokeAndWait(() -> {
            try {
                ed[0] = new SystemEditor(null, model);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The document is selected after the editor exists, and the tree below reads its nodes
            // from that selection.
            model.select(doc);
        });
        EventQueue.invokeAndWait(() -> {
            Template t = (Template) doc.getFirst();
            TemplateTree tree = find(ed[0], TemplateTree.class, new ArrayList<>()).get(0);
            TreeModel m = tree.getModel();
            // Worked shape: the tree shows three children under the document, with the declaration
            // at index 0 and the system at index 2.
            assertEquals(3, m.getChildCount(doc));
            assertSame(doc.getLocalProperty("declaration"), m.getChild(doc, 0));
            assertSame(doc.getLocalProperty("system"), m.getChild(doc, 2));
            assertSame(t.getLocalProperty("declaration"), m.getChild(t, 0));
            assertSame(t, tree.getLastSelectedPathComponent());

            // renaming in the tree: undoable, selection and name field follow
            List<DomTextField> fields = find(ed[0], DomTextField.class, new ArrayList<>());
            // The rename is checked to go through the document, because the undo that follows must
            // restore the loaded name "P0".
            m.valueForPathChanged(tree.getSelectionPath(), "Q");
            assertSame(t, tree.getLastSelectedPathComponent());
            assertEquals("Q", fields.get(0).getText());
            doc.undo();
            assertEquals("P0", t.getPropertyValue("name"));

            ed[0].addTemplate();
            assertEquals("P1", ((Element) tree.getLastSelectedPathComponent()).getPropertyValue("name"));
            // Removing the newly added template brings the document back to its three tree
            // children.
            ed[0].removeSelectedTemplate();
            assertEquals(3, m.getChildCount(doc));

            // declarations edited in the text editor
            tree.setSelectionPath(new TreePath(new Object[] { doc, m.getChild(doc, 0) }));
            TemplateTextEditor text = find(ed[0], TemplateTextEditor.class, new ArrayList<>()).get(0);
            text.setText("int x; // y");
            // refreshFields copies the text editor's contents into the document's declaration
            // property.
            ed[0].refreshFields();
            assertEquals("int x; // y", doc.getPropertyValue("declaration"));

            Vector<Problem> problems = new Vector<>();
            problems.add(new Problem("error", "/nta/declaration", 1, 5, 1, 6, "bad"));
            problems.add(new Problem("warning", "/nta/template[1]/parameter", 1, 1, 1, 1, "odd"));
            ed[0].showProblems(problems);
            ErrorMarker e = (ErrorMarker) ((Vector<?>) doc.getProperty("declaration").getPropertyValue("errors")).get(0);
            assertEquals(4, e.location);
            assertEquals("bad", e.message);
            // The warning names a different path, so the second text field stays empty while row 1
            // of the problem table shows its message.
            assertEquals("", fields.get(1).getText());
            JTable table = find(ed[0], JTable.class, new ArrayList<>()).get(0);
            assertEquals("odd", table.getValueAt(1, 1));

            // The last undoable step is the typed declaration, so undo empties the text editor
            // again.
            doc.undo();
            assertEquals("", text.getText());
        });
    }

    @Test
    public void coloursKeywordsAndComments() {
        SyntaxTokenMarker marker = new SyntaxTokenMarker();
        marker.insertLines(0, 2);
        marker.markTokens(new Segment("/* a".toCharArray(), 0, 4), 0);
        Token t = marker.markTokens(new Segment("*/ int 2".toCharArray(), 0, 8), 1);
        byte[] ids = { Token.COMMENT1, Token.NULL, Token.KEYWORD1, Token.NULL, Token.LITERAL1 };
        for (byte id : ids) {
            assertEquals(id, t.id);
            t = t.next;
        }
        assertEquals(Token.END, t.id);
    }
}
