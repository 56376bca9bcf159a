package com.talvitec.engine;

/**
 * CONTRACT SKELETON - the connection to the server, local process or TCP socket.
 */
public class EngineStub {
    public boolean isRemoteConnection() {
        return false;
    }

    public String getServerHost() {
        return null;
    }

    public int getConnectedPort() {
        return 0;
    }
}
