/*
 * Carries an inbox message count to subscribers; count() is the only way to set it and stores the
 * number as given.
 */
package com.valrorio.appviewer.events;

public class ChangeInboxCountEvent extends BaseEvent {
    private int messagesCount;

    public static ChangeInboxCountEvent count(int messagesCount) {
        ChangeInboxCountEvent ev = new ChangeInboxCountEvent();
        ev.messagesCount = messagesCount;
        return ev;
    }

    public int getMessagesCount() {
        return messagesCount;
    }
}
