package com.talvitec.engine;

/**
 * An error reported by the verification server.
 */
public class EngineException extends Exception {
    /**
     * The message is the server's text after "ERROR ", or one made by this client.
     */
    public EngineException(String message) {
        super(message);
    }
}
