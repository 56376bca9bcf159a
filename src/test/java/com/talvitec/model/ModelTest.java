/*
 * Loads two.xml through PrototypeDocument and checks the resulting document tree. It then
 * exercises what acts on that tree: undoable property commands, XPath lookup of problem paths,
 * clearing of error markers, EPS output through PSWriter, syntax conversion, and XML writing and
 * reading. Each test loads its own document through load, so no state passes between tests.
 */
package com.talvitec.model;

import static org.junit.Assert.*;

import com.talvitec.model.core2.*;
import com.talvitec.model.io2.PSWriter;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.io2.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

import unnamed.ErrorClearingVisitor;
import unnamed.XmlEntityResolver;

/**
 * The document model loaded from a model file with two templates, and what acts on it.
 */
public class ModelTest {
    /**
     * The entity resolver is set on XMLReader before loading, and each call returns a newly loaded
     * document.
     */
    private static Document load() throws IOException {
        XMLReader.setXMLResolver(new XmlEntityResolver());
        return new PrototypeDocument().load(ModelTest.class.getResource("two.xml"));
    }

    @Test
    public void loadsTwoTemplates() throws Exception {
        Document doc = load();
        assertEquals("two.xml", doc.getPropertyValue("title"));
        assertEquals("int x; chan c;", doc.getPropertyValue("declaration"));
        assertEquals("system P, Q;", doc.getPropertyValue("system"));
        String[] q = (String[]) ((Vector<?>) doc.getPropertyValue("queries")).get(0);
        assertEquals("E<> P.end", q[0]);
        assertEquals("reach", q[1]);
        Template p = (Template) doc.getFirst();
        assertSame(p, doc.getTemplate("P"));
        assertEquals("const int n", p.getPropertyValue("parameter"));
        assertEquals("clock t;", p.getPropertyValue("declaration"));
        // Label positions are read from the property objects, here the x of P's name label.
        assertEquals(5, p.getProperty("name").getX());
        Location a = (Location) p.getFirst(), b = (Location) a.getNext();
        assertTrue(a.hasFlag("init"));
        assertFalse(b.hasFlag("init"));
        assertTrue(b.hasFlag("committed"));
        assertEquals(100, b.getX());
        assertEquals("start", a.getPropertyValue("name"));
        assertEquals(-30, a.getProperty("name").getY());
        assertEquals("t <= 5, x < 3", a.getPropertyValue("invariant"));
        // In P the edge comes right after the two locations among the template's children.
        Edge e = (Edge) b.getNext();
        assertSame(a, e.getSource());
        assertSame(b, e.getTarget());
        assertEquals("c!", e.getPropertyValue("synchronisation"));
        assertEquals(40, e.getFirst().getY());
        Template t = (Template) p.getNext();
        assertEquals("", t.getPropertyValue("parameter"));
        Location c = (Location) t.getFirst();
        assertTrue(c.hasFlag("urgent") && c.hasFlag("init"));
        Edge loop = (Edge) c.getNext();
        assertSame(c, loop.getTarget());
        assertEquals(-30, loop.getLast().getX());
        assertNull(t.getNext());
        // Loading must leave no undo history, so undo has to throw CannotUndoException.
        try {
            doc.undo();
            fail("loading left undo history");
        } catch (CannotUndoException ex) {
        }
    }

    @Test
    public void propertyChangeIsUndoneAndRedone() throws Exception {
        Document doc = load();
        Location a = (Location) doc.getFirst().getFirst();
        // The command sets both the value and the label position (7, 8). Undo restores the name
        // together with its x of -10, and redo brings back both.
        doc.execute(new SetPropertyWithPositionCommand(a, "name", "idle", 7, 8));
        assertEquals("idle", a.getPropertyValue("name"));
        doc.undo();
        assertEquals("start", a.getPropertyValue("name"));
        assertEquals(-10, a.getProperty("name").getX());
        doc.redo();
        assertEquals(7, a.getProperty("name").getX());
        assertEquals("idle", a.getPropertyValue("name"));
    }

    @Test
    public void problemPathResolvesAndErrorsClear() throws Exception {
        Document doc = load();
        Template q = doc.getTemplate("Q");
        Edge e = (Edge) doc.getFirst().getLast();
        // Indices in these paths count from 1, so template[2] is Q and template[3] resolves to
        // null.
        assertSame(q.getFirst(), doc.resolveXPath("/nta/template[2]/location[1]"));
        assertSame(e, doc.resolveXPath("/nta/template[1]/transition[1]"));
        // select is empty: label[2] is the second set label, the synchronisation.
        Element sync = doc.resolveXPath("/nta/template[1]/transition[1]/label[2]");
        assertSame(e.getLocalProperty("synchronisation"), sync);
        assertSame(doc.getLocalProperty("system"), doc.resolveXPath("/nta/system"));
        assertNull(doc.resolveXPath("/nta/template[3]"));
        sync.setProperty("errors", new Vector<Object>());
        e.setProperty("errors", new Vector<Object>());
        // acceptSafe walks the document with the visitor, after which both errors properties read
        // as null rather than as empty vectors.
        doc.acceptSafe(new ErrorClearingVisitor());
        assertNull(sync.getPropertyValue("errors"));
        assertNull(e.getPropertyValue("errors"));
    }

    @Test
    public void templateWrittenAsEps() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        load().getTemplate("P").accept(new PSWriter(out, "two.xml", true, "TALVITEC test"));
        // ISO-8859-1 decoding maps each byte to one character.
        String eps = out.toString("ISO-8859-1");
        assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 "));
        assertTrue(eps.contains("%%Title: two.xml\n%%Creator: TALVITEC test\n"));
        assertTrue(eps.matches("(?s).*%%BoundingBox: 0 0 \\d+ \\d+\n.*"));
        // Splitting with limit -1 keeps trailing empty parts, so each length is one more than the
        // number of times the operator occurs. Equal lengths therefore mean gsave and grestore
        // occur equally often.
        assertEquals(eps.split("gsave", -1).length, eps.split("grestore", -1).length);
        // PostScript strings escape parentheses with a backslash, hence f\(x, 2\) for the guard.
        // The operands " 8 0 360 arc" give radius 8 and a full 0 to 360 degree sweep.
        for (String text : new String[] { "(start) show", "(end) show", "(t <= 5, x < 3) show",
                "(x > 1, f\\(x, 2\\) > 0) show", "(c!) show", "(x := 0) show", " 8 0 360 arc" }) {
            assertTrue(text, eps.contains(text));
        }
        assertTrue(eps.trim().endsWith("%%EOF"));
    }

    @Test
    public void oldSyntaxConvertedInOneStep() throws Exception {
        Document doc = load();
        Location a = (Location) doc.getFirst().getFirst();
        Edge e = (Edge) doc.getFirst().getLast();
        // The visitor rewrites old syntax: commas between conditions become && and := becomes =,
        // as the expected values show.
        doc.accept(new ConvertSyntaxVisitor());
        assertEquals("t <= 5 && x < 3", a.getPropertyValue("invariant"));
        assertEquals("x > 1 && f(x, 2) > 0", e.getPropertyValue("guard"));
        assertEquals("x = 0", e.getPropertyValue("assignment"));
        assertEquals(30, e.getProperty("guard").getX());
        assertEquals("i : int[0,1]", doc.getTemplate("Q").getLast().getPropertyValue("select"));
        // A single undo reverts the whole conversion.
        doc.undo();
        assertEquals("t <= 5, x < 3", a.getPropertyValue("invariant"));
        assertEquals("x > 1, f(x, 2) > 0", e.getPropertyValue("guard"));
        assertEquals("x := 0", e.getPropertyValue("assignment"));
    }

    @Test
    public void writerRoundTrip() throws Exception {
        String first = write(load());
        // The writer emits a location with its id, coordinates, name and invariant labels in this
        // form, escaping < as &lt;.
        assertTrue(first.contains("<location id=\"id0\" x=\"0\" y=\"0\">\n<name x=\"-10\" y=\"-30\">start</name>\n"
                + "<label kind=\"invariant\" x=\"-10\" y=\"15\">t &lt;= 5, x &lt; 3</label>"));
        Document again = new Document(new PrototypeDocument());
        // Reading the written text back and writing it again must give the same text, so the
        // writer's output is a fixed point of the round trip.
        new XMLReader(new ByteArrayInputStream(first.getBytes("UTF-8"))).parse(again);
        assertEquals(first, write(again));
    }

    @Test(expected = IOException.class)
    public void malformedFileFails() throws Exception {
        // The template element is never closed, so parsing fails with IOException.
        new XMLReader(new ByteArrayInputStream("<nta><template></nta>".getBytes())).parse(
                new Document(new PrototypeDocument()));
    }

    /**
     * Writes with XMLWriter into memory and decodes the bytes as UTF-8.
     */
    private static String write(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLWriter(out).write(doc);
        return out.toString("UTF-8");
    }
}
