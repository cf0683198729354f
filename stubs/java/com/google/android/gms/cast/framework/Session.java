// Stand-in for the Cast framework's Session: its id and whether it is connected.
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String sessionId;
    boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    public boolean isResuming() {
        return false;
    }
}
