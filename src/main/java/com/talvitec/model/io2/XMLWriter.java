/*
 * Serialises a core2 document into the model file format by building the whole text in a
 * StringBuilder and writing it to the stream in one call at the end, so the stream receives
 * nothing when building stops early. write clears the buffer and the location-id map, then emits
 * the declaration, each Template child in document order, the system and the queries. Within a
 * template every location gets its id before any transition is written, so source, target and init
 * refs can be looked up. The small helpers append fragments to the same buffer and escape text.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Writes a document in the model file format that XMLReader reads (UTF-8, no DOCTYPE). Labels
 * are written only when set and not empty, in the order of Document.LOCATION_LABELS and
 * Document.EDGE_LABELS, so the paths of Document.resolveXPath name what was written. The stream
 * is flushed, not closed.
 */
public class XMLWriter {
    private final Writer out;
    /**
     * Reused by every write and cleared at its start.
     */
    private final StringBuilder b = new StringBuilder();
    /**
     * Filled across all templates of one write, so each id is unique in the file.
     */
    private final Map<Location, String> ids = new HashMap<Location, String>();

    public XMLWriter(OutputStream out) {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    public void write(Document doc) throws IOException {
        // Without this reset a second write on the same writer would repeat the earlier output and
        // continue the id numbering.
        b.setLength(0);
        ids.clear();
        b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<nta>\n");
        // A null kind writes the plain tag <declaration>; unlike location and edge labels, the
        // declaration and system are written even when empty.
        label("declaration", null, doc.getProperty("declaration"));
        for (Node n = doc.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof Template) {
                template((Template) n);
            }
        }
        label("system", null, doc.getProperty("system"));
        // Each entry is cast to a String[] read as {formula, comment}, the shape XMLReader stores;
        // no <queries> element is written for null or an empty Vector.
        Vector<?> queries = (Vector<?>) doc.getPropertyValue("queries");
        if (queries != null && !queries.isEmpty()) {
            b.append("<queries>\n");
            for (Object q : queries) {
                String[] fc = (String[]) q;
                b.append("<query>\n<formula>").append(escape(fc[0])).append("</formula>\n<comment>")
                        .append(escape(fc[1])).append("</comment>\n</query>\n");
            }
            b.append("</queries>\n");
        }
        b.append("</nta>\n");
        out.write(b.toString());
        out.flush();
    }

    private void template(Template t) {
        b.append("<template>\n");
        for (String name : new String[] { "name", "parameter", "declaration" }) {
            label(name, null, t.getProperty(name));
        }
        Location init = null;
        for (Node n = t.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof Location) {
                // Numbered by the map's size, so the third location of the whole document, in
                // whatever template, becomes "id2".
                String id = "id" + ids.size();
                ids.put((Location) n, id);
                b.append("<location id=\"").append(id).append('"');
                position(n);
                b.append(">\n");
                if (isSet(n, "name")) {
                    label("name", null, n.getProperty("name"));
                }
                labels(n, Document.LOCATION_LABELS);
                for (String flag : new String[] { "urgent", "committed" }) {
                    if (n.hasFlag(flag)) {
                        b.append('<').append(flag).append("/>\n");
                    }
                }
                b.append("</location>\n");
                // Only the first location flagged init is written, as the reader reads one <init>
                // per template.
                if (init == null && n.hasFlag("init")) {
                    init = (Location) n;
                }
            }
        }
        if (init != null) {
            b.append("<init ref=\"").append(ids.get(init)).append("\"/>\n");
        }
        // A second pass, so that every location of the template already has its id when the edges
        // refer to it.
        for (Node n = t.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof Edge) {
                Edge e = (Edge) n;
                b.append("<transition>\n<source ref=\"").append(ids.get(e.getSource()))
                        .append("\"/>\n<target ref=\"").append(ids.get(e.getTarget())).append("\"/>\n");
                labels(e, Document.EDGE_LABELS);
                // The edge's children are its nails, written in child order.
                for (Node nail = e.getFirst(); nail != null; nail = nail.getNext()) {
                    b.append("<nail");
                    position(nail);
                    b.append("/>\n");
                }
                b.append("</transition>\n");
            }
        }
        b.append("</template>\n");
    }

    private void labels(Element owner, String[] kinds) {
        for (String kind : kinds) {
            if (isSet(owner, kind)) {
                label("label", kind, owner.getProperty(kind));
            }
        }
    }

    private static boolean isSet(Element owner, String name) {
        Object value = owner.getPropertyValue(name);
        // A value whose text is empty counts as unset, so an empty label leaves no element behind.
        return value != null && value.toString().length() > 0;
    }

    private void label(String tag, String kind, Property p) {
        b.append('<').append(tag);
        if (kind != null) {
            b.append(" kind=\"").append(kind).append('"');
        }
        position(p);
        Object value = p.getValue();
        // A null value is written as empty text, not as "null".
        b.append('>').append(escape(value == null ? "" : value.toString())).append("</").append(tag).append(">\n");
    }

    private void position(Element e) {
        for (String a : new String[] { "x", "y" }) {
            Object v = e.getPropertyValue(a);
            if (v != null) {
                // The value is written through its toString, unescaped; an absent x or y leaves
                // that attribute out.
                b.append(' ').append(a).append("=\"").append(v).append('"');
            }
        }
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first, so the entities made by the later replacements are not escaped
        // again; "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
