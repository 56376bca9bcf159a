package com.talvitec.engine;

import com.talvitec.model.core2.Document;
import com.talvitec.model.io2.XMLWriter;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The client of the verification server. It connects on first use (see EngineStub) and speaks
 * a protocol of text lines, the same over a pipe and a socket: a request line (VERSION, OPTIONS,
 * UPLOAD n with the n lines of the model file, INITIAL, TRANSITIONS state, QUERY options with the
 * formula on the next line), answered by "OK ..." and data lines or by "ERROR message"
 * (stubs/Server.java describes the lines). The server holds one uploaded system per connection;
 * a system used after a reconnection or another upload is uploaded again.
 */
public class Engine {
    /**
     * One connection at a time. cancel and disconnect close it from outside the lock.
     */
    public EngineStub stub = new EngineStub();

    /** The system the server holds on the current connection. */
    private TalvitecSystem loaded;

    /** The uploaded model text of each system, to upload it again. */
    private final Map<TalvitecSystem, String[]> sources = new WeakHashMap<TalvitecSystem, String[]>();

    public Engine() throws IOException, EngineException {
    }

    /** Called after each connection is made. */
    public void connected() throws IOException, EngineException {
    }

    /** Called after disconnect. */
    public void disconnected() {
    }

    public synchronized String getVersion() throws IOException, EngineException {
        // The text after "OK" on the reply line. No further lines are read.
        return request("VERSION");
    }

    /** Lines "name|label|default|choice1,choice2,...", one per option. */
    public synchronized String getOptionsInfo() throws IOException, EngineException {
        // The reply holds the count n. The n option lines follow and must all be read before the
        // next request, or they would be taken as its reply.
        int n = Integer.parseInt(request("OPTIONS"));
        StringBuilder options = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Joined with newlines and no trailing one, so an n of 0 gives an empty string.
            options.append(i > 0 ? "\n" : "").append(stub.receive());
        }
        return options.toString();
    }

    /** Closes the connection; calls disconnected(). */
    public void disconnect() {
        stub.close();
        disconnected();
    }

    /** Ends the running request; the next use reconnects. Not synchronized. */
    public void cancel() {
        // Not synchronized, so another thread can call it while a request holds the lock. The
        // blocked receive then fails with an IOException.
        stub.close();
    }

    /** Compiles the document; adds Problem objects to problems; null when it has errors. */
    public synchronized TalvitecSystem upload(Document doc, Vector problems) throws IOException, EngineException {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new XMLWriter(xml).write(doc);
        // UTF-8 matches the stub's encoding. lines() drops the terminators, and the line count
        // goes in the UPLOAD request.
        String[] lines = new String(xml.toByteArray(), StandardCharsets.UTF_8).lines().toArray(String[]::new);
        TalvitecSystem system = send(lines, problems);
        if (system != null) {
            // Only systems without errors are kept. The weak map lets a system's text go once
            // nothing else refers to it.
            sources.put(system, lines);
        }
        loaded = system;
        return system;
    }

    public synchronized SystemState getInitialState(TalvitecSystem system) throws IOException, EngineException {
        select(system);
        // The limit -1 keeps trailing empty fields, so the fields still line up with the processes
        // and variables.
        return state(request("INITIAL").split("\t", -1), 0, system);
    }

    /** The enabled transitions (Vector of Transition) of the state. */
    public synchronized Vector getTransitions(TalvitecSystem system, SystemState state) throws IOException, EngineException {
        select(system);
        StringBuilder line = new StringBuilder("TRANSITIONS ");
        // The same layout state() parses: the locations, then the variable values, all
        // tab-separated.
        for (int i = 0; i < system.getNumberOfProcesses(); i++) {
            line.append(i > 0 ? "\t" : "").append(state.getLocation(i));
        }
        for (int i = 0; i < system.getVariableNames().length; i++) {
            line.append('\t').append(state.getValue(i));
        }
        int n = Integer.parseInt(request(line.toString()));
        Vector transitions = new Vector();
        for (int i = 0; i < n; i++) {
            transitions.add(transition(stub.receive(), system));
        }
        return transitions;
    }

    /** 'T', 'F', 'M' or 'E'; the trace (if the options ask for one) goes to feedback.setTrace. */
    public synchronized char query(TalvitecSystem system, String options, String formula, QueryFeedback feedback) throws IOException, EngineException {
        select(system);
        options = options == null ? "" : options;
        // Line breaks in the formula become spaces because the protocol is line-based, and a break
        // would end the formula early. The reply is the result character, then the trace length if
        // a trace follows.
        String[] reply = request("QUERY " + options, formula.replace('\r', ' ').replace('\n', ' ')).split(" ");
        char result = reply[0].charAt(0);
        if (reply.length > 1) {
            // A trace follows: its transitions from the initial state.
            int n = Integer.parseInt(reply[1]);
            // The length comes first so the feedback can show progress. setCurrent then counts
            // from 1 to n.
            feedback.setLength(n);
            Vector trace = new Vector();
            for (int i = 0; i < n; i++) {
                trace.add(transition(stub.receive(), system));
                feedback.setCurrent(i + 1);
            }
            // The number of loop transitions is always 0 here.
            feedback.setTrace(result, trace, 0);
        } else if (Arrays.asList(options.split(" ")).contains("trace=some")) {
            feedback.setTrace(result, null, 0);
        }
        return result;
    }

    /** Connects unless connected; the subclass hook may make requests. */
    private void open() throws IOException, EngineException {
        if (!stub.isConnected()) {
            // A new connection holds no system. connected() runs after connect has set the
            // streams, so its requests go through without reconnecting.
            loaded = null;
            stub.connect();
            connected();
        }
    }

    /** Sends the request lines; returns the text after "OK". */
    private String request(String... lines) throws IOException, EngineException {
        open();
        stub.send(lines);
        String reply = stub.receive();
        if (reply.startsWith("ERROR ")) {
            // The connection stays open because an error reply leaves the protocol in step. 6 is
            // the length of "ERROR ".
            throw new EngineException(reply.substring(6));
        }
        if (!reply.startsWith("OK")) {
            // Any other reply leaves the stream position unknown, so the connection is dropped.
            stub.close();
            throw new EngineException("Unexpected reply from the server: " + reply);
        }
        // A bare "OK" gives an empty string.
        return reply.substring(2).trim();
    }

    /** Uploads the model lines; returns the system, or null when it has errors. */
    private TalvitecSystem send(String[] lines, Vector problems) throws IOException, EngineException {
        // The server drops the system it held, whatever the outcome.
        loaded = null;
        String[] request = new String[lines.length + 1];
        // Example: a 3-line model is sent as "UPLOAD 3" followed by the 3 lines.
        request[0] = "UPLOAD " + lines.length;
        System.arraycopy(lines, 0, request, 1, lines.length);
        // The count is the number of problem lines that follow.
        int n = Integer.parseInt(request(request));
        for (int i = 0; i < n; i++) {
            // The limit 7 keeps any tabs inside the message, which is the last field.
            String[] f = stub.receive().split("\t", 7);
            // problems is null when select uploads again. The lines are still read so the stream
            // stays in step.
            if (problems != null) {
                problems.add(new Problem(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]));
            }
        }
        // After the problems comes "SYSTEM p v" on success, and any other head means errors.
        // Example: "SYSTEM 2 3" is followed by 2 process lines (name, tab, template) and 3
        // variable names.
        String[] head = stub.receive().split(" ");
        if (!head[0].equals("SYSTEM")) {
            return null;
        }
        String[] processes = new String[Integer.parseInt(head[1])];
        String[] templates = new String[processes.length];
        String[] variables = new String[Integer.parseInt(head[2])];
        for (int i = 0; i < processes.length; i++) {
            String[] f = stub.receive().split("\t");
            processes[i] = f[0];
            templates[i] = f[1];
        }
        for (int i = 0; i < variables.length; i++) {
            variables[i] = stub.receive();
        }
        return new TalvitecSystem(processes, templates, variables);
    }

    /** Makes the system the one the server holds, uploading it again if needed. */
    private void select(TalvitecSystem system) throws IOException, EngineException {
        open();
        // Compared by identity, so an equal but distinct system is uploaded again.
        if (loaded != system) {
            String[] lines = sources.get(system);
            // Problems from the repeated upload are dropped. lines is null for a system this
            // engine never uploaded.
            if (lines == null || send(lines, null) == null) {
                throw new EngineException("The system was not uploaded to the server.");
            }
            // send cleared loaded, so it is set here only after success.
            loaded = system;
        }
    }

    private static SystemState state(String[] f, int from, TalvitecSystem system) {
        // Example with 2 processes and 1 variable, from 0: the fields A, B, 5 give locations A and
        // B and the value 5.
        String[] locations = Arrays.copyOfRange(f, from, from + system.getNumberOfProcesses());
        int[] values = new int[system.getVariableNames().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(f[from + locations.length + i]);
        }
        return new SystemState(locations, values);
    }

    /** A transition line: the edge count k, k times process, edge and description, the target. */
    private static Transition transition(String line, TalvitecSystem system) {
        String[] f = line.split("\t", -1);
        // Example with 2 processes and 1 variable: the tab-separated "1, 0, 3, x, A, B, 5" is one
        // edge (process 0, edge 3, description x). The target state starts at field 1 + 3 * 1 = 4.
        SystemEdge[] edges = new SystemEdge[Integer.parseInt(f[0])];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = new SystemEdge(Integer.parseInt(f[1 + 3 * i]), Integer.parseInt(f[2 + 3 * i]), f[3 + 3 * i]);
        }
        return new Transition(edges, state(f, 1 + 3 * edges.length, system));
    }
}
