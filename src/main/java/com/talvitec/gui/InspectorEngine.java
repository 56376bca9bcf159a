/*
 * Engine tied to one SystemInspector. connected() asks the engine for its options and version,
 * builds a status line from the stub, and then posts all three to the verifier on the Swing event
 * thread, replacing its log. disconnected() posts a single log line the same way.
 */
package com.talvitec.gui;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;

import java.awt.EventQueue;
import java.io.IOException;

/**
 * Engine whose connection callbacks report status in the verifier's log.
 */
public final class InspectorEngine extends Engine {
    public final SystemInspector inspector;

    @Override
    public final void connected() throws IOException, EngineException {
        // Options, version and status are read here on the calling thread before the handoff, so
        // the queued runnable only updates the verifier.
        final String options = getOptionsInfo();
        final String version = getVersion();
        // A remote connection names the server host and the connected port; a local one gets a
        // fixed message.
        final String status = stub.isRemoteConnection() ? "Established connection to server at " + stub.getServerHost() + " on port " + stub.getConnectedPort() + "." : "Established direct connection to local server.";
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                // The log is cleared first, so afterwards it holds the status line followed by the
                // version.
                SystemInspector.getVerifier(InspectorEngine.this.inspector).clear();
                SystemInspector.getVerifier(InspectorEngine.this.inspector).log(status);
                SystemInspector.getVerifier(InspectorEngine.this.inspector).log(version);
                SystemInspector.getVerifier(InspectorEngine.this.inspector).setOptions(options);
            }
        });
    }

    public InspectorEngine(SystemInspector inspector) throws IOException, EngineException {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void disconnected() {
        // This is posted to the event thread like connected(), so every verifier update runs on
        // the Swing thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                SystemInspector.getVerifier(InspectorEngine.this.inspector).log("Disconnected.");
            }
        });
    }
}
