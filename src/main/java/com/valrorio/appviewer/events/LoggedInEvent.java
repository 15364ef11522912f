/*
 * Carries a username and password, or neither, to subscribers.
 */
package com.valrorio.appviewer.events;

/**
 * The no-argument form leaves username and password null.
 */
public class LoggedInEvent extends BaseEvent {
    private String username;
    private String password;

    public static LoggedInEvent loggedIn() {
        return new LoggedInEvent();
    }

    /**
     * Both values are stored as given, with no check for null or empty text.
     */
    public static LoggedInEvent loggedIn(String username, String password) {
        LoggedInEvent ev = new LoggedInEvent();
        ev.username = username;
        ev.password = password;
        return ev;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
