package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CONTRACT SKELETON - writes a document in the model file format (for the engine upload).
 */
public class XMLWriter {
    public XMLWriter(OutputStream out) {
    }

    public void write(Document doc) throws IOException {
        throw new IOException("not yet");
    }
}
