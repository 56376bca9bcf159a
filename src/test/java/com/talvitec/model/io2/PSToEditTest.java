/*
 * Builds a one-location template through document commands and writes it with PSWriter into export
 * streams from PSToEdit. It checks that eps output stays PostScript, that fig output is converted,
 * and that an unknown format raises an IOException.
 */
package com.talvitec.model.io2;

import static org.junit.Assert.*;

import com.talvitec.model.core2.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A template written by PSWriter through the export streams of pstoedit's formats.
 */
public class PSToEditTest {
    /**
     * Output goes to a temp file named with the format as extension. The stream is closed in
     * finally, before the file is read back, so even a failing write closes it.
     */
    private static String export(PSToEdit p, String format, Template t) throws Exception {
        File file = File.createTempFile("export", "." + format);
        file.deleteOnExit();
        OutputStream out = p.getExportStream(format, 2, file);
        try {
            t.accept(new PSWriter(out, "", true, "test"));
        } finally {
            out.close();
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void writesEpsAndConvertsToFig() throws Exception {
        Document doc = new Document(new PrototypeDocument());
        Template t = doc.createTemplate();
        doc.execute(new InsertElementCommand(doc, null, t));
        Location l = t.createLocation();
        l.setProperty("name", "start");
        doc.execute(new InsertElementCommand(t, null, l));

        PSToEdit p = new PSToEdit();
        assertTrue(p.multipleFormats());
        assertTrue(p.getFormats().contains("fig"));
        assertEquals("eps", p.formatToExtension("eps"));
        assertTrue(export(p, "eps", t).startsWith("%!PS-Adobe"));
        assertTrue(export(p, "fig", t).startsWith("#FIG"));
        try {
            // An unsupported format must fail with a message saying so.
            export(p, "nosuch", t);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unsupported output format"));
        }
    }
}
