package com.talvitec.model.io2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The graphics formats of the pstoedit program, and streams that write EPS into a file of one of
 * them. EPS itself needs no conversion, so it is offered even when pstoedit is not installed.
 */
public class PSToEdit {
    private static final String PROGRAM = "pstoedit";

    /**
     * A format line of "pstoedit -help": tab, name, colon, tabs, dot and extension, colon, tab,
     * description, and for a plugin a tab and the library in brackets.
     */
    private static final Pattern FORMAT_LINE
        = Pattern.compile("\t([^\\s:]+):\t+\\.(\\w+):\t(.*?)\\s*(\t\\(.*\\))?");

    /** Format name to {extension, description}, in the order pstoedit lists them. */
    private final Map<String, String[]> formats = new LinkedHashMap<String, String[]>();

    public PSToEdit() {
        // EPS goes in first, so it leads the list and the check below keeps pstoedit's own EPS
        // entry from replacing it.
        formats.put("eps", new String[] { "eps", "Encapsulated PostScript" });
        try {
            // Errors merged into output so one read drains both and pstoedit cannot block on a
            // full pipe.
            Process p = new ProcessBuilder(PROGRAM, "-help").redirectErrorStream(true).start();
            // Closing its input means pstoedit never waits for data on it.
            p.getOutputStream().close();
            // Read fully before waitFor, so a long listing cannot fill the pipe and stall the
            // process.
            for (String line : readAll(p.getInputStream()).split("\r?\n")) {
                Matcher m = FORMAT_LINE.matcher(line);
                if (m.matches() && !formats.containsKey(m.group(1))) {
                    formats.put(m.group(1), new String[] { m.group(2), m.group(3) });
                }
            }
            p.waitFor();
        } catch (IOException e) {
            // pstoedit is not installed: EPS only
        } catch (InterruptedException e) {
            // Restores the interrupt flag; formats read so far are kept.
            Thread.currentThread().interrupt();
        }
    }

    public Collection<String> getFormats() {
        // A live view of the keys, in listing order.
        return formats.keySet();
    }

    public String formatToDescription(String format) {
        // format must be one of getFormats; any other name throws NullPointerException.
        return formats.get(format)[1];
    }

    public String formatToExtension(String format) {
        return formats.get(format)[0];
    }

    /**
     * False when pstoedit is missing, so that EPS is the only format.
     */
    public boolean multipleFormats() {
        return formats.size() > 1;
    }

    /**
     * A stream for EPS text that ends up in the file in that format. EPS goes straight to the
     * file; for another format the EPS is kept in a temporary file that close() converts with
     * pstoedit at the given scale, failing when pstoedit does.
     */
    public OutputStream getExportStream(final String format, final double scale, final File file)
        throws IOException {
        if (format.equals("eps")) {
            return new FileOutputStream(file);
        }
        // Created in the default temporary directory.
        final File eps = File.createTempFile("talvitec", ".eps");
        return new FileOutputStream(eps) {
            // closing again does nothing, as Closeable asks: the conversion runs once
            private boolean closed = false;

            @Override
            public void close() throws IOException {
                // Closed first, so the EPS file is complete before pstoedit reads it.
                super.close();
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    convert(format, scale, eps, file);
                } finally {
                    // The temporary EPS is deleted whether the conversion succeeds or fails.
                    eps.delete();
                }
            }
        };
    }

    private static void convert(String format, double scale, File eps, File file) throws IOException {
        Process p = new ProcessBuilder(PROGRAM, "-q", "-f", format,
                "-xscale", String.valueOf(scale), "-yscale", String.valueOf(scale),
                eps.getPath(), file.getPath()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        // Read before waitFor for the same reason as in the constructor.
        String output = readAll(p.getInputStream());
        int status;
        try {
            status = p.waitFor();
        } catch (InterruptedException e) {
            // The process is stopped and the interruption reported as an IOException.
            p.destroy();
            throw new IOException("pstoedit interrupted");
        }
        if (status != 0) {
            // the first line of its messages says why
            throw new IOException("pstoedit -f " + format + " failed: " + output.trim().split("\n")[0]);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            // Decoded with the platform's default charset.
            return new String(in.readAllBytes());
        } finally {
            in.close();
        }
    }
}
