/*
 * Shows or hides the progress bar; only show() sets the flag.
 */
package com.valrorio.appviewer.events;

public class ProgressBarEvent extends BaseEvent {
    private boolean show;

    public static ProgressBarEvent show() {
        ProgressBarEvent ev = new ProgressBarEvent();
        ev.show = true;
        return ev;
    }

    public static ProgressBarEvent hide() {
        // Relies on show defaulting to false.
        return new ProgressBarEvent();
    }

    public boolean isShow() {
        return show;
    }
}
