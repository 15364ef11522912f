/*
 * Carries a new screen title to subscribers, stored as given, which may be null.
 */
package com.valrorio.appviewer.events;

public class ChangeTitleEvent extends BaseEvent {
    private String title;

    public static ChangeTitleEvent title(String title) {
        ChangeTitleEvent ev = new ChangeTitleEvent();
        ev.title = title;
        return ev;
    }

    public String getTitle() {
        return title;
    }
}
