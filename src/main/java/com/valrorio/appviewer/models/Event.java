/*
 * Parses one event record from JSON into a value object that has only getters. fromJSON is the
 * only way its fields get set, and it is used both for a single event and for each element of an
 * events list. Start and end times are parsed from strings into Date objects, and any other
 * missing text field is left as an empty string.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dated event, possibly held at a placemark.
 */
public class Event {
    /**
     * Used only to record an unreadable end date, which is tolerated instead of thrown.
     */
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("Event");

    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String url;
    private String placemarkId;
    private String placemarkName;
    private Date startDate;
    private Date endDate;
    private boolean allDay;

    /**
     * "id" and a readable "dtstart" are required, since the event screen always shows the start.
     * A missing or unreadable "dtend" leaves the end date null; missing strings become "".
     */
    public static Event fromJSON(JSONObject json) throws JSONException {
        Event event = new Event();
        // getString throws JSONException when id is absent, which aborts the whole parse.
        event.id = json.getString("id");
        event.name = json.optString("name");
        event.description = json.optString("description");
        event.imageUrl = json.optString("image");
        event.url = json.optString("url");
        event.placemarkId = json.optString("placemark_id");
        event.placemarkName = json.optString("placemark_name");
        // An absent allday key reads as false.
        event.allDay = json.optBoolean("allday", false);
        try {
            event.startDate = Dates.parseDate(json.getString("dtstart"));
        } catch (ParseException e) {
            // Turns the date parse failure into a JSONException so callers handle one exception
            // type; a missing dtstart has already thrown from getString.
            throw new JSONException("Bad dtstart: " + json.getString("dtstart"));
        }
        // Without dtend, endDate stays null, so callers must handle a null end.
        if (json.has("dtend")) {
            try {
                event.endDate = Dates.parseDate(json.getString("dtend"));
            } catch (ParseException e) {
                // A bad end date is only logged, so the event is still returned with a null end.
                LOG.e("Error parsing date: " + json.getString("dtend"), e);
            }
        }
        return event;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPlacemarkId() {
        return placemarkId;
    }

    public String getPlacemarkName() {
        return placemarkName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isAllDay() {
        return allDay;
    }
}
