/*
 * Parses a map point of interest from JSON into a value object that has only getters. Its facility
 * type is resolved through Facility.Type.fromString, and its links go through Page.linksFromJSON,
 * so placemark links get the same null handling as page links.
 */
package com.valrorio.appviewer.models;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of interest on a map. Ids look like "<mapId>_<n>".
 */
public class Placemark {
    private String id;
    private String mapId;
    private String name;
    /**
     * The resolved enum; typeName separately keeps the type_name string as sent.
     */
    private Facility.Type type;
    private String typeName;
    private String url;
    private String email;
    private String phone;
    private String imageURL;
    private String imageLayout;
    private String location;
    private String description;
    private List<Link> links;

    /**
     * Only "id" is required. The type always resolves, falling back to GENERIC; missing strings
     * become "", and a link without a url gets "".
     */
    public static Placemark fromJSON(JSONObject json) throws JSONException {
        Placemark placemark = new Placemark();
        // A missing id throws JSONException and aborts the parse.
        placemark.id = json.getString("id");
        // map_id is read as its own field, not derived from the id prefix.
        placemark.mapId = json.optString("map_id");
        placemark.name = json.optString("name");
        // optString gives "" for a missing type, so fromString always receives a non-null string.
        placemark.type = Facility.Type.fromString(json.optString("type"));
        placemark.typeName = json.optString("type_name");
        placemark.url = json.optString("url");
        placemark.email = json.optString("email");
        placemark.phone = json.optString("phone");
        placemark.imageURL = json.optString("image");
        placemark.imageLayout = json.optString("image_layout");
        placemark.location = json.optString("location");
        placemark.description = json.optString("description");
        // A missing links key makes optJSONArray return null, which linksFromJSON turns into an
        // empty list.
        placemark.links = Page.linksFromJSON(json.optJSONArray("links"));
        return placemark;
    }

    public String getId() {
        return id;
    }

    public String getMapId() {
        return mapId;
    }

    public String getName() {
        return name;
    }

    public Facility.Type getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getUrl() {
        return url;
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

    public String getImageLayout() {
        return imageLayout;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public List<Link> getLinks() {
        return links;
    }
}
