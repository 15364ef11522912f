/*
 * Parses a content page from JSON, including its type enum, optional link mode and list of links,
 * and on request splits those links into show-on-map and other groups. fromJSON fills every field
 * once. linksFromJSON is also used by Placemark, so both models treat links the same way. getLinks
 * hands out the stored list itself, while the two filtered getters build fresh lists on each call.
 */
package com.valrorio.appviewer.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content page. The type picks the screen that shows it; links whose kind is SHOW_ON_MAP are
 * listed apart from the others.
 */
public class Page {
    /**
     * Constants match the JSON "type" value after upper-casing, so "event_list" maps to EVENT_LIST.
     */
    public enum Type {
        DEFAULT,
        LIST,
        TABS,
        EVENT_LIST,
        WEBPAGE,
        SLIDESHOW,
        FLIGHTSTATS
    }

    private String id;
    private String name;
    /**
     * Stays DEFAULT when the JSON has no type key.
     */
    private Type type = Type.DEFAULT;
    private String url;
    /**
     * Stays null when the JSON has no mode key.
     */
    private Link.Mode mode;
    private boolean requiresLogin;
    private String description;
    private String email;
    private String phone;
    private String imageURL;
    private String layout;
    private List<Link> links;

    /**
     * Only "id" is required; a missing type means DEFAULT. An unknown type or mode throws
     * IllegalArgumentException. Missing strings become "", and a link without a url gets "", so
     * callers can test its prefix.
     */
    public static Page fromJSON(JSONObject json) throws JSONException {
        Page page = new Page();
        page.id = json.getString("id");
        page.name = json.optString("name");
        if (json.has("type")) {
            // Example: "tabs" becomes TABS. Locale.ENGLISH keeps upper-casing the same under any
            // device locale, such as Turkish, where "i" would otherwise upper-case to a dotted
            // capital.
            page.type = Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH));
        }
        page.url = json.optString("url");
        if (json.has("mode")) {
            page.mode = Link.Mode.valueOf(json.getString("mode").toUpperCase(Locale.ENGLISH));
        }
        page.requiresLogin = json.optBoolean("requires_login", false);
        page.description = json.optString("description");
        page.email = json.optString("email");
        page.phone = json.optString("phone");
        page.imageURL = json.optString("image");
        page.layout = json.optString("layout");
        page.links = linksFromJSON(json.optJSONArray("links"));
        return page;
    }

    /**
     * Shared with Placemark: a null array gives an empty list, and a link without a url gets "".
     */
    static List<Link> linksFromJSON(JSONArray jsonLinks) throws JSONException {
        List<Link> links = new ArrayList<>();
        // The null test sits in the loop condition, so a null array runs the loop zero times.
        for (int i = 0; jsonLinks != null && i < jsonLinks.length(); i++) {
            Link link = Link.fromJSON(jsonLinks.getJSONObject(i));
            if (link.getUrl() == null) {
                link.setUrl("");
            }
            links.add(link);
        }
        return links;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Link.Mode getMode() {
        return mode;
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * "page_layout_1", "page_layout_2", "full_page", or "" when absent; never null.
     */
    public String getLayout() {
        return layout;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * Built on each call, since callers turn links into SHOW_ON_MAP links after parsing.
     */
    public List<Link> getViewOnMapLinks() {
        return linksOnMap(true);
    }

    public List<Link> getNonViewOnMapLinks() {
        return linksOnMap(false);
    }

    private List<Link> linksOnMap(boolean onMap) {
        List<Link> result = new ArrayList<>();
        for (Link link : links) {
            // Comparing the kind test with the flag picks one side: true keeps SHOW_ON_MAP links,
            // false keeps all others, so each link lands in exactly one of the two lists.
            if ((link.getKind() == Link.Kind.SHOW_ON_MAP) == onMap) {
                result.add(link);
            }
        }
        return result;
    }
}
