/*
 * Parses one flight entry from a JSON object into a mutable record with getters and setters.
 * fromJSON requires id and name and copies the other keys only when they are present. It converts
 * three keys into enum constants: custom_2 to Flight.Type, kind to Link.Kind and type to
 * Page.Type. A value that matches no constant is logged and leaves its field null, so callers
 * should expect null in any optional field. dtstart is turned into a Date through Dates.parseDate
 * in the same tolerant way.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.Dates;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Flight {
    private static final MeridianLogger LOG = MeridianLogger.forTag("Flight");

    private String id;
    private String name;
    private String description;
    private String status;
    private Link.Kind kind;
    private String custom1;
    /**
     * Filled from the custom_2 key, not from type; null when that key is absent or holds neither
     * ARRIVAL nor DEPARTURE.
     */
    private Type type;
    private String custom3;
    private String custom4;
    private String uid;
    /**
     * Null unless dtstart was present and Dates.parseDate succeeded.
     */
    private Date time;
    /**
     * Filled from the JSON type key.
     */
    private Page.Type pageType;
    private String location;

    public static Flight fromJSON(JSONObject json) throws JSONException {
        Flight flight = new Flight();
        // id and name are read without a has check, so an object missing either makes getString
        // throw JSONException and no Flight is returned.
        flight.setId(json.getString("id"));
        flight.setName(json.getString("name"));

        if (json.has("description")) {
            flight.setDescription(json.getString("description"));
        }
        if (json.has("flight_status")) {
            flight.setStatus(json.getString("flight_status"));
        }
        if (json.has("custom_1")) {
            flight.setCustom1(json.getString("custom_1"));
        }
        if (json.has("custom_2")) {
            // Upper-cases with Locale.ENGLISH before valueOf, e.g. "arrival" becomes ARRIVAL. A
            // value such as "landed" makes valueOf throw; it is logged and type stays null while
            // parsing goes on.
            try {
                flight.setType(Type.valueOf(json.getString("custom_2").toUpperCase(Locale.ENGLISH)));
            } catch (IllegalArgumentException e) {
                LOG.e("%s is not a valid value for custom2 field", json.getString("custom_2"));
            }
        }
        if (json.has("custom_3")) {
            flight.setCustom3(json.getString("custom_3"));
        }
        if (json.has("custom_4")) {
            flight.setCustom4(json.getString("custom_4"));
        }
        if (json.has("uid")) {
            flight.setUid(json.getString("uid"));
        }
        if (json.has("location")) {
            flight.setLocation(json.getString("location"));
        }
        // Same pattern as custom_2: an unmatched kind is logged and kind stays null.
        if (json.has("kind")) {
            try {
                flight.setKind(Link.Kind.valueOf(json.getString("kind").toUpperCase(Locale.ENGLISH)));
            } catch (IllegalArgumentException e) {
                LOG.e("%s is not a valid kind", json.getString("kind"));
            }
        }
        // The JSON type key fills pageType, not the type field, which comes from custom_2 above.
        if (json.has("type")) {
            try {
                flight.setPageType(Page.Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH)));
            } catch (IllegalArgumentException e) {
                LOG.e("%s is not a valid type", json.getString("type"));
            }
        }

        if (json.has("dtstart")) {
            // Catches Throwable, so any failure inside Dates.parseDate, checked or not, is logged
            // and leaves time null instead of ending the whole parse.
            try {
                flight.setTime(Dates.parseDate(json.getString("dtstart")));
            } catch (Throwable t) {
                LOG.e("Error parsing date: " + json.getString("dtstart"), t);
            }
        }

        return flight;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Link.Kind getKind() {
        return kind;
    }

    public void setKind(Link.Kind kind) {
        this.kind = kind;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Page.Type getPageType() {
        return pageType;
    }

    public void setPageType(Page.Type type) {
        pageType = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        // Prints every field, including those still null, which shows which optional keys were
        // absent or rejected during parsing.
        return "Flight{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", status='" + status + '\'' +
                ", kind=" + kind +
                ", custom1='" + custom1 + '\'' +
                ", type='" + type + '\'' +
                ", custom3='" + custom3 + '\'' +
                ", custom4='" + custom4 + '\'' +
                ", uid='" + uid + '\'' +
                ", time=" + time +
                ", pageType=" + pageType +
                ", location='" + location + '\'' +
                '}';
    }

    /**
     * The only two values accepted from custom_2, matched after upper-casing.
     */
    public enum Type {
        ARRIVAL, DEPARTURE
    }
}
