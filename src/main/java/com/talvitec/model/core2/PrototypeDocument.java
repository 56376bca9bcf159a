package com.talvitec.model.core2;

import com.talvitec.model.io2.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The prototypes that hold the default values of every kind of element, and the loader of model
 * files. "#tree.label" names the property the template tree shows for an element.
 */
public class PrototypeDocument {
    /**
     * Roots of the prototype chains: they have no prototype of their own.
     */
    public final Element document = new Element(null);
    public final Element template = new Element(null);
    public final Element location = new Element(null);
    public final Element edge = new Element(null);
    public final Element nail = new Element(null);

    public PrototypeDocument() {
        // "#tree.label" holds the name of the property to show, here "#tree.name", whose value is
        // "Project".
        document.setProperty("#tree.label", "#tree.name");
        document.setProperty("#tree.name", "Project");
        // setProperty returns the property, so the label can give it its own tree name.
        label(document.setProperty("declaration", ""), "Declarations");
        label(document.setProperty("system", ""), "System declarations");
        document.setProperty("title", "");
        template.setProperty("#tree.label", "name");
        template.setProperty("name", "");
        template.setProperty("parameter", "");
        label(template.setProperty("declaration", ""), "Declarations");
        for (String flag : new String[] { "init", "urgent", "committed" }) {
            location.setProperty(flag, Boolean.FALSE);
        }
        // Edges are controllable unless set otherwise.
        edge.setProperty("controllable", Boolean.TRUE);
        for (Element e : new Element[] { location, nail }) {
            // Boxed Integers, which getX and getY read through Number.
            e.setProperty("x", 0);
            e.setProperty("y", 0);
        }
    }

    private static void label(Property p, String name) {
        p.setProperty("#tree.label", "#tree.name");
        p.setProperty("#tree.name", name);
    }

    public Document load(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            Document doc = new Document(this);
            new XMLReader(in).parse(doc);
            // The title is the file name with the URL's escapes undone; a '+' stays a '+'.
            String file = URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
            doc.setProperty("title", file.substring(file.lastIndexOf('/') + 1));
            return doc;
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
