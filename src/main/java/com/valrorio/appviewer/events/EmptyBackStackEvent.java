package com.valrorio.appviewer.events;

/**
 * Posted when back leaves nothing on the stack; MainActivity restarts the app.
 */
public class EmptyBackStackEvent extends BaseEvent {
}
