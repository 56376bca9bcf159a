package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;

/**
 * CONTRACT SKELETON - reads a model file into a document.
 */
public class XMLReader {
    private static EntityResolver resolver;

    public static void setXMLResolver(EntityResolver r) {
        resolver = r;
    }

    public XMLReader(InputStream in) {
    }

    /**
     * Fills the empty document with the file's declarations, templates, system and queries.
     */
    public void parse(Document doc) throws IOException {
        throw new IOException("not yet");
    }
}
