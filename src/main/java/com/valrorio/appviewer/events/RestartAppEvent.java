/*
 * Carries no data; its type alone is the signal for handlers.
 */
package com.valrorio.appviewer.events;

public class RestartAppEvent extends BaseEvent {
    public static RestartAppEvent restart() {
        return new RestartAppEvent();
    }
}
