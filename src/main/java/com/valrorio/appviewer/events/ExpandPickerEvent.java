package com.valrorio.appviewer.events;

/**
 * Asks the map screen to open its level picker (the toolbar dropdown was tapped).
 */
public class ExpandPickerEvent extends BaseEvent {
}
