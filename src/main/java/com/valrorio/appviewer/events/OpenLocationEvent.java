/*
 * Holds the target of an open-location event: either an app id or an app domain, each set only by
 * its own static factory because the constructor is private, plus an optional link and page URI
 * added afterwards through openLink and openPage.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

import com.valrorio.appviewer.models.Link;

public class OpenLocationEvent extends BaseEvent {
    private String appId;
    private String domain;
    private Link link;
    private Uri pageUri;

    public static OpenLocationEvent forAppId(String appId) {
        OpenLocationEvent ev = new OpenLocationEvent();
        ev.appId = appId;
        return ev;
    }

    public static OpenLocationEvent forAppDomain(String appDomain) {
        OpenLocationEvent ev = new OpenLocationEvent();
        ev.domain = appDomain;
        return ev;
    }

    /**
     * Returns this same event so the call can chain straight off a factory, e.g.
     * forAppId(id).openLink(link).openPage(uri).
     */
    public OpenLocationEvent openLink(Link link) {
        this.link = link;
        return this;
    }

    public OpenLocationEvent openPage(Uri pageUri) {
        this.pageUri = pageUri;
        return this;
    }

    private OpenLocationEvent() {
    }

    public Link getLink() {
        return link;
    }

    public String getAppId() {
        return appId;
    }

    public String getDomain() {
        return domain;
    }

    public Uri getPageUri() {
        return pageUri;
    }
}
