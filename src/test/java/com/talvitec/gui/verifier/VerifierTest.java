/*
 * Tests the Verifier panel in three ways. Editing, inserting and removing queries must be undoable
 * document changes. A check runs against a stub engine and its trace is loaded into the simulator.
 * The engine option string is built from an option description. Private widgets are reached by
 * reflection through field and buttons by a depth-first search on their text. queries flattens the
 * document's query vector into "formula/comment;" pairs, so a whole list can be compared in one
 * assertion.
 */
package com.talvitec.gui.verifier;

import static org.junit.Assert.*;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.PrototypeDocument;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.Test;

import unnamed.ErrorReporter;
import unnamed.LogDataModel;
import unnamed.SystemModel;
import unnamed.VerifierProperty;

public class VerifierTest {
    /**
     * Reads a private field declared on Verifier itself; fields declared on its superclasses are
     * not found this way.
     */
    static Object field(Verifier v, String name) throws Exception {
        Field f = Verifier.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(v);
    }

    static JButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            JButton b = k instanceof JButton && text.equals(((JButton) k).getText()) ? (JButton) k
                    : k instanceof Container ? button((Container) k, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    static String queries(Document d) {
        String s = "";
        // Each query is a String array with the formula at index 0 and the comment at index 1.
        for (Object q : (Vector) d.getPropertyValue("queries")) {
            s += ((String[]) q)[0] + "/" + ((String[]) q)[1] + ";";
        }
        return s;
    }

    @Test
    public void editInsertRemoveAreUndoable() throws Exception {
        Document d = new Document(new PrototypeDocument());
        Vector q = new Vector();
        q.add(new String[] { "E<> P.L", "reach" });
        q.add(new String[] { "A[] not deadlock", "" });
        d.setProperty("queries", q);
        SystemModel model = new SystemModel();
        model.select(d);
        Verifier v = new Verifier(null, model);
        JList list = (JList) field(v, "queries");
        assertEquals(2, list.getModel().getSize());
        assertTrue(v.confirmDiscard());

        // The edit to the selected query only reaches the document when the selection moves on,
        // which the next setSelectedIndex does.
        list.setSelectedIndex(0);
        ((JTextArea) field(v, "formula")).setText("E<> P.M");
        ((JTextArea) field(v, "comment")).setText("other");
        list.setSelectedIndex(1);
        assertEquals("E<> P.M/other;A[] not deadlock/;", queries(d));
        v.getSelectedProperties();
        assertEquals("A[] not deadlock", ((VerifierProperty) v.getSelectedProperties().get(0)).getFormula());

        // With index 1 selected, Insert adds an empty query after it and selects it at index 2.
        button(v, "Insert").doClick();
        assertEquals("E<> P.M/other;A[] not deadlock/;/;", queries(d));
        assertEquals(2, list.getSelectedIndex());
        list.setSelectedIndices(new int[] { 0, 2 });
        // Removing indices 0 and 2 together leaves only the middle query.
        button(v, "Remove").doClick();
        assertEquals("A[] not deadlock/;", queries(d));

        // Three undos take back the remove, the insert and the edit of query 0, one each, leading
        // back to the two queries set at the start.
        d.undo();
        assertEquals("E<> P.M/other;A[] not deadlock/;/;", queries(d));
        assertEquals(3, list.getModel().getSize());
        d.undo();
        d.undo();
        assertEquals("E<> P.L/reach;A[] not deadlock/;", queries(d));
        assertEquals("reach", ((VerifierProperty) list.getModel().getElementAt(0)).comment);
        assertTrue(v.confirmDiscard());

        Document other = new Document(new PrototypeDocument());
        // Switching the model to a document with no queries empties both the list and the
        // selection.
        model.select(other);
        assertEquals(0, list.getModel().getSize());
        assertEquals(0, v.getSelectedProperties().size());
    }

    /**
     * Worked content: template T has one transition, from A to L. The three queries are a
     * reachability of P.L, a deadlock check and a formula cut off after its opening parenthesis.
     */
    static final String MODEL = "<nta><template><name>T</name><location id='a'><name>A</name></location>"
            + "<location id='b'><name>L</name></location><init ref='a'/><transition><source ref='a'/>"
            + "<target ref='b'/></transition></template><system>P = T();\nsystem P;</system><queries>"
            + "<query><formula>E&lt;&gt; P.L</formula><comment/></query><query><formula>A[] not deadlock"
            + "</formula><comment/></query><query><formula>E&lt;&gt; (</formula><comment/></query></queries></nta>";

    @Test(timeout = 60000)
    public void checkMarksResultsAndLoadsTrace() throws Exception {
        Main.enginePath = new File("stubs/bin-Linux").getAbsolutePath() + "/";
        Main.engineName = "server";
        Main.infoError = new ErrorReporter(null, "Error");
        File f = File.createTempFile("model", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), MODEL.getBytes("UTF-8"));
        final SystemInspector[] in = new SystemInspector[1];
        EventQueue.invokeAndWait(() -> {
            try {
                in[0] = new SystemInspector();
                in[0].openSystem(f.toURI().toURL());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Verifier v = in[0].verifier;
        Field tf = Simulator.class.getDeclaredField("trace");
        tf.setAccessible(true);
        LogDataModel trace = (LogDataModel) tf.get(in[0].simulator);
        // Busy-waits on the test thread until three things hold: the engine's option controls
        // exist, a system has been compiled and the simulator holds its initial state. The test
        // timeout bounds this loop.
        while (v.options.getComponentCount() < 2 || in[0].getCurrentSystem() == null || trace.count != 1) {
            Thread.sleep(100);
        }
        // answers the question whether the trace may replace the simulator's
        Timer yes = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "Load Trace".equals(((JDialog) w).getTitle())) {
                    button(w, "Yes").doClick();
                }
            }
        });
        yes.start();
        EventQueue.invokeAndWait(() -> {
            ((JComboBox) v.options.getComponent(1)).setSelectedItem("some");
            button(v, "Check").doClick();
        });
        yes.stop();
        JList list = (JList) field(v, "queries");
        String log = ((JTextArea) field(v, "status")).getText();
        // Each query's status is compared in list order.
        int[] expected = { 1, 2, 4 };
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((VerifierProperty) list.getModel().getElementAt(i)).status);
        }
        // The log must show the first query satisfied and the deadlock query not satisfied, with
        // the check then aborting at the broken formula.
        assertTrue(log, log.matches("(?s).*P.L\nProperty is satisfied.*deadlock\nProperty is not satisfied.*"
                + "\\(\\nThe verification was aborted.*"));
        // The accepted trace replaces the simulator's, leaving the initial state plus one step.
        assertEquals(2, trace.count);
    }

    @Test
    public void optionStringFromDescription() {
        Verifier v = new Verifier(null, new SystemModel());
        // Each description line has the form key|label|default|choices, and the option string
        // joins key=value pairs built from the defaults.
        v.setOptions("trace|Diagnostic trace|none|none,some\nsearch|Search order|bfs|bfs,dfs\n");
        assertEquals("trace=none search=bfs", v.options.getOptionString());
        ((JComboBox) v.options.getComponent(1)).setSelectedItem("some");
        // a reconnection keeps what the user chose
        v.setOptions("trace|Diagnostic trace|none|none,some\n");
        assertEquals("trace=some", v.options.getOptionString());
    }
}
