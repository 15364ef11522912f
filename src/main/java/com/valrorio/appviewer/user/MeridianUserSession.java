/*
 * An immutable holder of one session id string, set in the constructor and read back through
 * getSessionId.
 */
package com.valrorio.appviewer.user;

/**
 * The SDK session id, kept in the preferences between runs.
 */
public class MeridianUserSession {
    private final String sessionId;

    public MeridianUserSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
