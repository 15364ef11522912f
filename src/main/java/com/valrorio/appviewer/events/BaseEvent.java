/*
 * Root of the app's events, each a small value object sent on the default EventBus to the
 * subscribers registered for its class.
 */
package com.valrorio.appviewer.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of every app event; post() sends it on the default EventBus, where the app and its screens
 * are registered.
 */
public abstract class BaseEvent {
    public void post() {
        EventBus.getDefault().post(this);
    }
}
