/*
 * Holds an organization's account and beacon settings parsed from a server JSON object: login,
 * logout, sign-up, password-reset, inbox and user-info URLs, login UI text, two beacon UUID
 * strings and a location-sharing flag. Instances come only from fromJSON, since the constructor is
 * private. After creation, every field can be changed through its setter. isAccountEnabled derives
 * account support from the login URL alone.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.Strings;

import org.json.JSONObject;

/**
 * Represents an organization and its account-related settings.
 */
public class Organization {
    /**
     * Fields have package access, so other classes in the models package can read and write them
     * without going through the setters.
     */
    String id;
    String name;
    String loginURL;
    String logoutURL;
    String createAccountURL;
    String inboxCountURL;
    String forgotPasswordURL;
    String userInfoURL;
    String inboxURL;
    String loginText;
    String loginNameLabel;
    String locationBeaconUUID;
    String proximityBeaconUUID;
    boolean locationSharingEnabled;

    /**
     * Private so that outside code creates instances only through fromJSON.
     */
    private Organization() {}

    /**
     * Missing keys never throw here: optString with a null fallback leaves absent URLs and labels
     * null, and optBoolean leaves location sharing off. An empty object yields an Organization
     * whose strings are all null and whose flag is false.
     */
    public static Organization fromJSON(JSONObject jsonObject) {
        Organization org = new Organization();
        org.id = jsonObject.optString("id", null);
        org.name = jsonObject.optString("name", null);
        org.loginURL = jsonObject.optString("login_url", null);
        org.logoutURL = jsonObject.optString("logout_url", null);
        org.createAccountURL = jsonObject.optString("create_account_url", null);
        org.inboxCountURL = jsonObject.optString("inbox_count_url", null);
        org.forgotPasswordURL = jsonObject.optString("forgot_password_url", null);
        org.userInfoURL = jsonObject.optString("user_info_url", null);
        org.inboxURL = jsonObject.optString("inbox_url", null);
        org.loginText = jsonObject.optString("login_text", null);
        org.loginNameLabel = jsonObject.optString("login_name_label", null);
        // Both beacon UUIDs are kept as raw strings with no format check.
        org.locationBeaconUUID = jsonObject.optString("location_beacon_uuid", null);
        org.proximityBeaconUUID = jsonObject.optString("proximity_beacon_uuid", null);
        org.locationSharingEnabled = jsonObject.optBoolean("is_location_sharing_enabled", false);
        return org;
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

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public String getLogoutURL() {
        return logoutURL;
    }

    public void setLogoutURL(String logoutURL) {
        this.logoutURL = logoutURL;
    }

    public String getCreateAccountURL() {
        return createAccountURL;
    }

    public void setCreateAccountURL(String createAccountURL) {
        this.createAccountURL = createAccountURL;
    }

    public String getInboxCountURL() {
        return inboxCountURL;
    }

    public void setInboxCountURL(String inboxCountURL) {
        this.inboxCountURL = inboxCountURL;
    }

    public String getForgotPasswordURL() {
        return forgotPasswordURL;
    }

    public void setForgotPasswordURL(String forgotPasswordURL) {
        this.forgotPasswordURL = forgotPasswordURL;
    }

    public String getUserInfoURL() {
        return userInfoURL;
    }

    public void setUserInfoURL(String userInfoURL) {
        this.userInfoURL = userInfoURL;
    }

    public String getInboxURL() {
        return inboxURL;
    }

    public void setInboxURL(String inboxURL) {
        this.inboxURL = inboxURL;
    }

    public String getLoginText() {
        return loginText;
    }

    public void setLoginText(String loginText) {
        this.loginText = loginText;
    }

    public String getLoginNameLabel() {
        return loginNameLabel;
    }

    public void setLoginNameLabel(String loginNameLabel) {
        this.loginNameLabel = loginNameLabel;
    }

    public String getLocationBeaconUUID() {
        return locationBeaconUUID;
    }

    public void setLocationBeaconUUID(String locationBeaconUUID) {
        this.locationBeaconUUID = locationBeaconUUID;
    }

    public String getProximityBeaconUUID() {
        return proximityBeaconUUID;
    }

    public void setProximityBeaconUUID(String proximityBeaconUUID) {
        this.proximityBeaconUUID = proximityBeaconUUID;
    }

    /**
     * Negates Strings.isNullOrEmpty on the login URL and checks no other field. For example, an
     * object with logout_url but no login_url gives false.
     */
    public boolean isAccountEnabled() {
        return !Strings.isNullOrEmpty(getLoginURL());
    }

    public boolean isLocationSharingEnabled() {
        return locationSharingEnabled;
    }

    public void setLocationSharingEnabled(boolean locationSharingEnabled) {
        this.locationSharingEnabled = locationSharingEnabled;
    }

    @Override
    public String toString() {
        // Prints every field, so all URLs and beacon UUIDs appear in any log line that includes
        // this object.
        return "Organization{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", loginURL='" + loginURL + '\'' +
                ", logoutURL='" + logoutURL + '\'' +
                ", createAccountURL='" + createAccountURL + '\'' +
                ", inboxCountURL='" + inboxCountURL + '\'' +
                ", forgotPasswordURL='" + forgotPasswordURL + '\'' +
                ", userInfoURL='" + userInfoURL + '\'' +
                ", inboxURL='" + inboxURL + '\'' +
                ", loginText='" + loginText + '\'' +
                ", loginNameLabel='" + loginNameLabel + '\'' +
                ", locationBeaconUUID='" + locationBeaconUUID + '\'' +
                ", proximityBeaconUUID='" + proximityBeaconUUID + '\'' +
                ", locationSharingEnabled=" + locationSharingEnabled +
                '}';
    }
}
