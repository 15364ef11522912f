/*
 * A read-only pair of a display name and an image URL, built only by fromJSON from a user info
 * JSON object; there are no setters.
 */
package com.valrorio.appviewer.user;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the organization's user-info URL describes them.
 */
public class UserInfo {
    private String name;
    private String imageURL;

    /**
     * Both keys are optional and leave their field null when absent.
     */
    public static UserInfo fromJSON(JSONObject json) throws JSONException {
        UserInfo userInfo = new UserInfo();
        if (json.has("name")) {
            // getString turns a non-string value into text, so a JSON null arrives as the text
            // "null" rather than as a null field.
            userInfo.name = json.getString("name");
        }
        if (json.has("image")) {
            userInfo.imageURL = json.getString("image");
        }
        return userInfo;
    }

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }
}
