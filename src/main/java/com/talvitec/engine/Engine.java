package com.talvitec.engine;

import com.talvitec.model.core2.Document;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;
import java.util.Vector;

/**
 * CONTRACT SKELETON - client of the verification server.
 */
public class Engine {
    public EngineStub stub = new EngineStub();

    public Engine() throws IOException, EngineException {
    }

    /** Called after each connection is made. */
    public void connected() throws IOException, EngineException {
    }

    /** Called after disconnect. */
    public void disconnected() {
    }

    public synchronized String getVersion() throws IOException, EngineException {
        return null;
    }

    public synchronized String getOptionsInfo() throws IOException, EngineException {
        return null;
    }

    /** Closes the connection; calls disconnected(). */
    public void disconnect() {
    }

    /** Ends the running request; the next use reconnects. Not synchronized. */
    public void cancel() {
    }

    /** Compiles the document; adds Problem objects to problems; null when it has errors. */
    public synchronized TalvitecSystem upload(Document doc, Vector problems) throws IOException, EngineException {
        return null;
    }

    public synchronized SystemState getInitialState(TalvitecSystem system) throws IOException, EngineException {
        return null;
    }

    /** The enabled transitions (Vector of Transition) of the state. */
    public synchronized Vector getTransitions(TalvitecSystem system, SystemState state) throws IOException, EngineException {
        return null;
    }

    /** 'T', 'F', 'M' or 'E'; the trace (if the options ask for one) goes to feedback.setTrace. */
    public synchronized char query(TalvitecSystem system, String options, String formula, QueryFeedback feedback) throws IOException, EngineException {
        return 'E';
    }
}
