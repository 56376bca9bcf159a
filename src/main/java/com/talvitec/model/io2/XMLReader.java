/*
 * Parses a model file with the platform DOM parser and rebuilds its contents in a core2 document
 * through property setters and insert commands. parse first checks the root element, then reads
 * the global declaration, each template, the system and the query list, in that order.
 * readTemplate creates all locations first and keeps a map from their id attributes to the new
 * Location objects, so the init marker and each transition's source and target can be resolved
 * afterwards. The helpers treat a missing element as empty text and read only direct children.
 * Each malformed input ends as an IOException with a readable message.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a model file (an nta element) into an empty document. Elements are inserted by executing
 * their commands directly, so loading leaves no undo history.
 */
public class XMLReader {
    /**
     * Static, so one setting serves every reader; it must be set before parse, and null leaves the
     * parser's own entity resolution in place.
     */
    private static EntityResolver resolver;
    private final InputStream in;

    /**
     * The resolver of external entities (the DTD) for every reader.
     */
    public static void setXMLResolver(EntityResolver r) {
        resolver = r;
    }

    public XMLReader(InputStream in) {
        this.in = in;
    }

    /**
     * Fills the empty document with the file's declarations, templates, system and queries.
     */
    public void parse(Document doc) throws IOException {
        org.w3c.dom.Element nta;
        try {
            // A fresh factory per parse with its default settings, so no validation against the
            // DTD is switched on here.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            if (resolver != null) {
                builder.setEntityResolver(resolver);
            }
            // Throws on fatal errors instead of printing them.
            builder.setErrorHandler(new DefaultHandler());
            nta = builder.parse(in).getDocumentElement();
        } catch (SAXParseException e) {
            // Caught before its superclass SAXException so that the line and column of the error
            // reach the message.
            throw new IOException("Malformed model file, line " + e.getLineNumber() + ", column "
                    + e.getColumnNumber() + ": " + e.getMessage());
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Malformed model file: " + e.getMessage());
        }
        // getTagName includes any namespace prefix, so a root written as <x:nta> is rejected too.
        if (!nta.getTagName().equals("nta")) {
            throw new IOException("Not a model file: the root element is <" + nta.getTagName() + ">, not <nta>");
        }
        // The declaration is set before any template is read; when the element is absent, setLabel
        // stores "" and sets no position.
        setLabel(doc, "declaration", child(nta, "declaration"));
        for (org.w3c.dom.Element t : children(nta, "template")) {
            readTemplate(doc, t);
        }
        setLabel(doc, "system", child(nta, "system"));
        // Each entry is a two-string array {formula, comment}, with "" for a missing child; the
        // property is set even when the file has no <queries>, then as an empty Vector.
        Vector<String[]> queries = new Vector<String[]>();
        org.w3c.dom.Element list = child(nta, "queries");
        if (list != null) {
            for (org.w3c.dom.Element q : children(list, "query")) {
                queries.add(new String[] { text(child(q, "formula")), text(child(q, "comment")) });
            }
        }
        doc.setProperty("queries", queries);
    }

    private static void readTemplate(Document doc, org.w3c.dom.Element e) throws IOException {
        // Inserted before its labels and children; insert appends after the current last child, so
        // templates keep file order.
        Template t = doc.createTemplate();
        insert(doc, t);
        for (String name : new String[] { "name", "parameter", "declaration" }) {
            setLabel(t, name, child(e, name));
        }
        // Ids are looked up only within this template; when two locations share an id, the later
        // one replaces the earlier in the map.
        Map<String, Location> ids = new HashMap<String, Location>();
        for (org.w3c.dom.Element le : children(e, "location")) {
            Location l = t.createLocation();
            // The position is set before insertion, so the location enters the template already
            // placed.
            setPosition(l, le);
            insert(t, l);
            // Unlike the template's labels, a location's name is set only when the file has one.
            if (child(le, "name") != null) {
                setLabel(l, "name", child(le, "name"));
            }
            setLabels(l, le, Document.LOCATION_LABELS);
            for (String flag : new String[] { "urgent", "committed" }) {
                if (child(le, flag) != null) {
                    l.setProperty(flag, Boolean.TRUE);
                }
            }
            ids.put(le.getAttribute("id"), l);
        }
        // Only the first <init> is read; a ref that names no location of this template throws.
        if (child(e, "init") != null) {
            location(ids, child(e, "init"), "init").setProperty("init", Boolean.TRUE);
        }
        for (org.w3c.dom.Element te : children(e, "transition")) {
            Edge edge = t.createEdge();
            // Source and target are set before the edge is inserted, so it never sits in the
            // template without its ends; labels and nails follow the insertion.
            edge.setProperty("source", location(ids, child(te, "source"), "source"));
            edge.setProperty("target", location(ids, child(te, "target"), "target"));
            insert(t, edge);
            setLabels(edge, te, Document.EDGE_LABELS);
            for (org.w3c.dom.Element ne : children(te, "nail")) {
                Nail n = edge.createNail();
                setPosition(n, ne);
                insert(edge, n);
            }
        }
    }

    private static void insert(Node parent, Node child) {
        // getLast is read at each call, so successive inserts into one parent keep file order.
        new InsertElementCommand(parent, parent.getLast(), child).execute();
    }

    private static Location location(Map<String, Location> ids, org.w3c.dom.Element ref, String tag)
            throws IOException {
        // A missing <source>, <target> or <init> element and an unknown ref value both lead to the
        // same IOException.
        Location l = ref == null ? null : ids.get(ref.getAttribute("ref"));
        if (l == null) {
            throw new IOException("Malformed model file: <" + tag + "> does not name a location of its template");
        }
        return l;
    }

    /**
     * Sets the label kinds that are listed, each as a property with its position.
     */
    private static void setLabels(Element owner, org.w3c.dom.Element e, String[] kinds) throws IOException {
        for (org.w3c.dom.Element label : children(e, "label")) {
            // Labels of kinds not in the list are skipped silently; a repeated kind overwrites the
            // earlier one.
            if (Arrays.asList(kinds).contains(label.getAttribute("kind"))) {
                setLabel(owner, label.getAttribute("kind"), label);
            }
        }
    }

    /**
     * Sets the property to the element's text ("" without element) and to its position.
     */
    private static void setLabel(Element owner, String name, org.w3c.dom.Element e) throws IOException {
        // setProperty returns the Property itself, which then carries the label's own x and y.
        Property p = owner.setProperty(name, text(e));
        if (e != null) {
            setPosition(p, e);
        }
    }

    private static void setPosition(Element target, org.w3c.dom.Element e) throws IOException {
        for (String a : new String[] { "x", "y" }) {
            // An absent attribute leaves the property unset; the value is trimmed first, so " 42 "
            // gives 42, while "4.5" throws.
            if (e.hasAttribute(a)) {
                try {
                    target.setProperty(a, Integer.valueOf(e.getAttribute(a).trim()));
                } catch (NumberFormatException ex) {
                    throw new IOException("Malformed model file: <" + e.getTagName() + "> has " + a
                            + "=\"" + e.getAttribute(a) + "\", not a whole number");
                }
            }
        }
    }

    private static String text(org.w3c.dom.Element e) {
        // getTextContent joins the text of all descendants, so markup inside a label is flattened
        // into its text.
        return e == null ? "" : e.getTextContent();
    }

    private static org.w3c.dom.Element child(org.w3c.dom.Element e, String tag) {
        List<org.w3c.dom.Element> list = children(e, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The direct child elements with that tag, in file order.
     */
    private static List<org.w3c.dom.Element> children(org.w3c.dom.Element e, String tag) {
        List<org.w3c.dom.Element> list = new ArrayList<org.w3c.dom.Element>();
        // Only direct children are scanned; text, comments and nested elements of the same tag are
        // ignored.
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) n).getTagName().equals(tag)) {
                list.add((org.w3c.dom.Element) n);
            }
        }
        return list;
    }
}
