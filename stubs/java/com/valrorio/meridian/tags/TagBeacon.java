/*
 * Stand-in for the Meridian SDK's asset tag (tag tracking is a remote service that can't be had):
 * plain data with a JSON round trip, equal by id.
 */
package com.valrorio.meridian.tags;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class TagBeacon {

    private String id;
    private String title;
    private String imageURL;
    private MeridianLocation location;

    private TagBeacon() {
    }

    /** Null when the text is not a tag's JSON. */
    public static TagBeacon fromJSON(String json) {
        try {
            JSONObject object = new JSONObject(json);
            TagBeacon tag = new TagBeacon();
            tag.id = object.getString("id");
            tag.title = object.optString("title", null);
            tag.imageURL = object.optString("imageURL", null);
            JSONObject location = object.optJSONObject("location");
            if (location != null) {
                EditorKey mapKey = EditorKey.forMap(location.getString("mapId"), location.getString("appId"));
                tag.location = new MeridianLocation(mapKey, (float) location.getDouble("x"), (float) location.getDouble("y"));
            }
            return tag;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String toJSON() {
        try {
            JSONObject object = new JSONObject().put("id", id).put("title", title).put("imageURL", imageURL);
            if (location != null) {
                PointF point = location.getPoint();
                object.put("location", new JSONObject()
                        .put("appId", location.getMapKey().getParent().getId())
                        .put("mapId", location.getMapKey().getId())
                        .put("x", point.x)
                        .put("y", point.y));
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public MeridianLocation getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagBeacon && id.equals(((TagBeacon) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
