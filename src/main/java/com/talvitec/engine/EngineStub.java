package com.talvitec.engine;

import com.talvitec.gui.Main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The connection to the server: the local server process (Main.enginePath + Main.engineName)
 * over its standard streams, or a TCP socket to Main.serverHost:Main.serverPort. Lines of UTF-8
 * text go both ways. Any failure closes the connection, so the next use reconnects.
 */
public class EngineStub {
    /**
     * Volatile because close() may run on another thread. Each method reads a field once into a
     * local.
     */
    private volatile Process process;
    private volatile Socket socket;
    private volatile BufferedReader in;
    private volatile Writer out;
    private boolean remote;
    private String host;
    private int port;

    public boolean isRemoteConnection() {
        return remote;
    }

    public String getServerHost() {
        return host;
    }

    public int getConnectedPort() {
        return port;
    }

    /**
     * close() clears in first, so this turns false as soon as a close begins.
     */
    final boolean isConnected() {
        return in != null;
    }

    /**
     * Starts the local server unless Main.serverOnly; connects by TCP when Main.serverOnly, or
     * when the start fails and Main.nativeOnly is off.
     */
    final void connect() throws IOException {
        // Holds the local start failure so that a later socket failure reports both.
        String failure = "";
        if (!Main.serverOnly) {
            String command = Main.enginePath + Main.engineName;
            try {
                // The server's error output goes to this process's error stream, so no thread has
                // to read it.
                Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                open(p.getInputStream(), p.getOutputStream(), false, null, 0);
                // Set only after the streams are open, as socket is below.
                process = p;
                return;
            } catch (IOException e) {
                failure = "Cannot start the server " + command + ": " + e.getMessage();
                if (Main.nativeOnly) {
                    throw new IOException(failure, e);
                }
                failure += "; ";
            }
        }
        try {
            // This constructor connects, blocking until the server answers or the attempt fails.
            Socket s = new Socket(Main.serverHost, Main.serverPort);
            open(s.getInputStream(), s.getOutputStream(), true, Main.serverHost, Main.serverPort);
            socket = s;
        } catch (IOException e) {
            throw new IOException(failure + "Cannot connect to the server at " + Main.serverHost + " on port " + Main.serverPort + ": " + e.getMessage(), e);
        }
    }

    /**
     * For a local server, host is null and port is 0.
     */
    private void open(InputStream is, OutputStream os, boolean remote, String host, int port) {
        this.remote = remote;
        this.host = host;
        this.port = port;
        // out is set before in, since isConnected looks at in alone.
        out = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /**
     * Kills the server process or closes the socket; a request waiting for its reply fails.
     * Callable from any thread.
     */
    final void close() {
        Process p = process;
        Socket s = socket;
        Writer w = out;
        // The fields are cleared before anything is closed. A second close, or a send or receive
        // on another thread, then finds the connection gone.
        process = null;
        socket = null;
        in = null;
        out = null;
        // The process and the socket go first: the reader's lock is held by a waiting request.
        if (p != null) {
            p.destroyForcibly();
        }
        try {
            if (s != null) {
                s.close();
            }
            if (w != null) {
                // The reader is not closed. A blocked readLine ends once its process or socket is
                // gone.
                w.close();
            }
        } catch (IOException e) {
            // Already gone.
        }
    }

    /** Sends the lines and flushes. */
    final void send(String... lines) throws IOException {
        Writer w = out;
        try {
            if (w == null) {
                throw new IOException("The connection to the server was closed.");
            }
            for (String line : lines) {
                w.write(line);
                w.write('\n');
            }
            w.flush();
        } catch (IOException e) {
            // Any write failure drops the connection, so the next request reconnects.
            close();
            throw e;
        }
    }

    /** The next line from the server. */
    final String receive() throws IOException {
        BufferedReader r = in;
        try {
            // End of stream counts as a closed connection.
            String line = r == null ? null : r.readLine();
            if (line == null) {
                throw new IOException("The connection to the server was closed.");
            }
            return line;
        } catch (IOException e) {
            close();
            throw e;
        }
    }
}
