/*
 * Carries a toolbar opacity; percentage() stores the value unchecked, so keeping it between 0 and
 * 1 is up to the sender.
 */
package com.valrorio.appviewer.events;

/**
 * Toolbar background opacity as a fraction from 0 (transparent) to 1 (opaque).
 */
public class ChangeToolbarAlphaEvent extends BaseEvent {
    private float percentage;

    public static ChangeToolbarAlphaEvent percentage(float percentage) {
        ChangeToolbarAlphaEvent ev = new ChangeToolbarAlphaEvent();
        ev.percentage = percentage;
        return ev;
    }

    public float getPercentage() {
        return percentage;
    }
}
