/*
 * Carries a search query and a flag for whether it came from voice. forQueryFromVoice reuses
 * forQuery and then sets the flag, so plain queries report false.
 */
package com.valrorio.appviewer.events;

public class SearchEvent extends BaseEvent {
    private String query;
    private boolean fromVoice;

    public static SearchEvent forQuery(String query) {
        SearchEvent ev = new SearchEvent();
        ev.query = query;
        return ev;
    }

    public static SearchEvent forQueryFromVoice(String query) {
        SearchEvent ev = forQuery(query);
        ev.fromVoice = true;
        return ev;
    }

    public String getQuery() {
        return query;
    }

    public boolean isFromVoice() {
        return fromVoice;
    }
}
