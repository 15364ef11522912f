/*
 * Carries a Link plus two optional markers, set by chaining before post(), as in
 * OpenLinkEvent.link(l).fromSearch().post().
 */
package com.valrorio.appviewer.events;

import android.view.View;

import com.valrorio.appviewer.models.Link;

/**
 * Opens a link in MainActivity; fromSearch and fromView return this for chaining.
 */
public class OpenLinkEvent extends BaseEvent {
    private Link link;
    private View fromView;
    /**
     * Stays false, and fromView null, unless the chained setters are called.
     */
    private boolean fromSearch;

    public static OpenLinkEvent link(Link link) {
        OpenLinkEvent ev = new OpenLinkEvent();
        ev.link = link;
        return ev;
    }

    public OpenLinkEvent fromSearch() {
        this.fromSearch = true;
        return this;
    }

    public OpenLinkEvent fromView(View view) {
        this.fromView = view;
        return this;
    }

    public Link getLink() {
        return link;
    }

    public View getFromView() {
        return fromView;
    }

    public boolean isFromSearch() {
        return fromSearch;
    }
}
