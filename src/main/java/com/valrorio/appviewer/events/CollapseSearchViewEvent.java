/*
 * A signal with no data; get() makes a fresh instance each time.
 */
package com.valrorio.appviewer.events;

public class CollapseSearchViewEvent extends BaseEvent {
    public static CollapseSearchViewEvent get() {
        return new CollapseSearchViewEvent();
    }
}
