/*
 * Tests Engine end to end against the server executable in the stubs directory, first over a pipe
 * and then over TCP. setUp points Main's static engine settings at that directory and builds one
 * shared Engine, whose connected hook records the server's version and options string. Each test
 * uploads the model loaded from channels.xml and checks processes, states, transitions, query
 * answers with their traces, and syntax problems with their XPath and positions. The test object
 * is itself the QueryFeedback, so setLength and setTrace store what the last query reported for
 * the assertions.
 */
package com.talvitec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvitec.gui.Main;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The engine against the stand-in server (stubs/), over a pipe and over TCP.
 */
public class EngineTest implements QueryFeedback {
    /**
     * Absolute, so the executable path does not depend on the working directory. It ends in a
     * separator so that an executable name can be appended directly, as the TCP test does with
     * "server".
     */
    private static final String STUBS = new File("stubs/bin-Linux").getAbsolutePath() + File.separator;
    /**
     * Shared by every test and created only once in setUp, so the connection is opened once and
     * closed in tearDown.
     */
    private static Engine engine;
    /**
     * Set by the connected hook to the version, a slash, then the options info;
     * uploadAndTransitions checks the joined string.
     */
    private static String version;
    /**
     * Trace length from setLength; -1 until a query reports one.
     */
    private int length = -1;
    /**
     * The trace last given to setTrace. After the earlier query left a trace here, the A[] x <= 2
     * query must still leave this null, so that query has to pass a null trace.
     */
    private Vector trace;

    /**
     * Runs before each test. The four settings are set every time because
     * tcpConnectionAndReconnection changes them, but the engine is built only once.
     */
    @Before
    public void setUp() throws Exception {
        Main.enginePath = STUBS;
        Main.engineName = "server";
        Main.serverOnly = false;
        Main.nativeOnly = true;
        if (engine == null) {
            // Like the main window's engine, the hook makes requests on the new connection.
            engine = new Engine() {
                @Override
                public void connected() throws java.io.IOException, EngineException {
                    version = getVersion() + "/" + getOptionsInfo();
                }
            };
        }
    }

    /**
     * Runs once after all tests and closes the shared engine's connection.
     */
    @AfterClass
    public static void tearDown() {
        engine.disconnect();
    }

    /**
     * Returns a fresh document on each call, so the edits in syntaxErrorsHavePathAndPosition stay
     * out of the other tests.
     */
    private static Document load() throws Exception {
        return new PrototypeDocument().load(EngineTest.class.getResource("channels.xml"));
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Ignored, since no test checks the current step.
     */
    public void setCurrent(int current) {
    }

    /**
     * Keeps only the trace; the result character and the loop count are not checked.
     */
    public void setTrace(char result, Vector trace, int numberOfLoops) {
        this.trace = trace;
    }

    /**
     * The one-minute timeout turns a hung server into a failed test rather than a blocked run.
     */
    @Test(timeout = 60000)
    public void uploadAndTransitions() throws Exception {
        TalvitecSystem system = engine.upload(load(), new Vector());
        assertEquals("TALVITEC stand-in server 1.0/trace|Diagnostic trace|none|none,some", version);
        assertEquals(2, system.getNumberOfProcesses());
        // Process indices start at 0, so index 1 is the second process.
        assertEquals("Q", system.getProcessName(1));
        assertEquals("x", system.getVariableNames()[0]);
        SystemState init = engine.getInitialState(system);
        assertEquals("A", init.getLocation(0));
        // The one step from the initial state is the synchronisation on go.
        Vector steps = engine.getTransitions(system, init);
        assertEquals(1, steps.size());
        Transition t = (Transition) steps.get(0);
        assertEquals("P: A -> B {x < 2; go!; x = x + 1}, Q: W -> D {go?}", t.getEdgeDescription());
        assertEquals(1, t.getEdges()[1].getProcess());
        // SystemState is compared by value: locations B and D, with x now 1.
        assertEquals(new SystemState(new String[] {"B", "D"}, new int[] {1}), t.getTarget());
    }

    @Test(timeout = 60000)
    public void queriesWithTraces() throws Exception {
        TalvitecSystem system = engine.upload(load(), new Vector());
        // 'T' means the property holds. With trace=some, the witness is reported through this
        // object's callbacks before query returns.
        assertEquals('T', engine.query(system, "trace=some", "E<> P.B and x == 2", this));
        // Four entries, so index 3 is the last one, which reaches B with x equal to 2.
        assertEquals(4, length);
        assertEquals(new SystemState(new String[] {"B", "D"}, new int[] {2}), ((Transition) trace.get(3)).getTarget());
        // The counter-example ends in the deadlock: x has reached 2 and the guard is false.
        assertEquals('F', engine.query(system, "trace=some", "A[] not deadlock", this));
        SystemState last = ((Transition) trace.lastElement()).getTarget();
        assertEquals(new SystemState(new String[] {"A", "W"}, new int[] {2}), last);
        // No transitions out of the last state, which confirms it is a deadlock.
        assertEquals(0, engine.getTransitions(system, last).size());
        assertEquals('T', engine.query(system, "trace=some", "A[] x <= 2", this));
        assertNull(trace);
        assertEquals('E', engine.query(system, "", "E<> P.Z", this));
    }

    @Test(timeout = 60000)
    public void syntaxErrorsHavePathAndPosition() throws Exception {
        Document doc = load();
        TalvitecSystem system = engine.upload(doc, new Vector());
        // Steps from the template's first child to its first edge, skipping the locations before
        // it.
        Node edge = doc.getTemplate("P").getFirst();
        while (!(edge instanceof Edge)) {
            edge = edge.getNext();
        }
        doc.execute(new SetPropertyCommand(edge, "guard", "x < 2 &&\n  y > 0"), new SetPropertyCommand(edge, "assignment", "x := 1"));
        Vector problems = new Vector();
        // upload returns null when there are problems and adds one Problem per error to the
        // vector.
        assertNull(engine.upload(doc, problems));
        assertEquals(2, problems.size());
        Problem p = (Problem) problems.get(0);
        assertEquals("/nta/template[1]/transition[1]/label[1]", p.getPath());
        // resolveXPath maps the path back to the very guard property object. XPath indices are
        // 1-based.
        assertSame(edge.getProperty("guard"), doc.resolveXPath(p.getPath()));
        // With y at 1-based column 3, the end column 4 lies one past the identifier.
        assertEquals("Unknown identifier y 2:3-2:4", p.getMessage() + " " + p.getFirstLine() + ":" + p.getFirstColumn() + "-" + p.getLastLine() + ":" + p.getLastColumn());
        p = (Problem) problems.get(1);
        assertEquals("/nta/template[1]/transition[1]/label[3] 1:3", p.getPath() + " " + p.getFirstLine() + ":" + p.getFirstColumn());
        assertTrue(p.getMessage().contains("old"));
        // The system uploaded before is still usable: the engine uploads it again.
        assertEquals("A", engine.getInitialState(system).getLocation(0));
    }

    @Test(timeout = 60000)
    public void tcpConnectionAndReconnection() throws Exception {
        // Port 0 lets the server pick a free port, which it prints after a colon on its first
        // output line.
        Process server = new ProcessBuilder(STUBS + "server", "--port", "0").start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            Main.serverHost = "127.0.0.1";
            // Takes the text after the last colon; for example, a line ending in ":41234" gives
            // port 41234.
            Main.serverPort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
            // With serverOnly set, the Engine below connects over TCP, as the isRemoteConnection
            // assertion confirms.
            Main.serverOnly = true;
            Engine remote = new Engine();
            TalvitecSystem system = remote.upload(load(), new Vector());
            assertTrue(remote.stub.isRemoteConnection());
            assertEquals(Main.serverPort, remote.stub.getConnectedPort());
            // After a cancel the next use reconnects and uploads the system again.
            remote.cancel();
            // Process 1 being at its initial location W shows that the reconnected session has the
            // system again.
            assertEquals("W", remote.getInitialState(system).getLocation(1));
            remote.disconnect();
            // A local server that does not start gives way to TCP unless Main.nativeOnly.
            Main.serverOnly = false;
            Main.nativeOnly = false;
            // No server executable exists under this path, so starting the local server fails.
            Main.enginePath = "/nonexistent/";
            Engine fallback = new Engine();
            // The version comes from the TCP server started above, still reachable at serverHost
            // and serverPort.
            assertEquals("TALVITEC stand-in server 1.0", fallback.getVersion());
            assertTrue(fallback.stub.isRemoteConnection());
            fallback.disconnect();
        } finally {
            // Kills the server process whether or not the assertions passed.
            server.destroyForcibly();
        }
    }
}
