/*
 * A singleton wrapper over the app's default SharedPreferences that reads and writes typed
 * settings. These cover permission flags, session and refresh-token data, the server endpoint,
 * cached app JSON, a debug flag, a friends user, an email-to-user-key map and the last location.
 * init must run first: it stores the preferences in a static field that every accessor uses, and
 * shared throws until then. Each setter writes through its own editor and commits synchronously,
 * so values are on disk when it returns.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.locationsharing.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WhitelabelPrefsManager {
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("WhitelabelPrefsManager");

    /**
     * Set once by init and never reset.
     */
    private static WhitelabelPrefsManager sharedInstance;

    public static final String PREF_ALLOW_LOCATION = "pref_location";
    public static final String PREF_ALLOW_NOTIFICATIONS = "pref_notifications";
    public static final String PREF_SESSION_ID = "pref_sessionid";
    public static final String PREF_SERVER_ENDPOINT = "pref_endpoint";
    public static final String PREF_USERSESSION_REFRESH_TOKEN = "pref_usersession_refreshtoken";
    public static final String PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION = "pref_usersession_refreshtoken_expiration";
    public static final String PREF_DEBUG_MODE_UNLOCKED = "pref_debug_mode_unlocked";
    public static final String PREF_DEBUG_FEEDBACK = "pref_feedback";
    public static final String PREF_DEBUG_CAMPAIGN_CLEAR_TIMEOUTS = "pref_key_debug_campaign_clear";

    public static final String PREF_APPVIEWER_LAST_LOCATION = "pref_appviewer_lastlocation";
    private static final String PREFERENCES_INITIALIZED = "pref_initialized";

    public static final String CACHE_APP = "cache_app";
    public static final String PREF_FRIENDS_USER_KEY = "pref_friends_user_key";
    public static final String PREF_FRIENDS_USER_NAME = "pref_friends_user_name";
    public static final String PREF_FRIENDS_USER_PASSWORD = "pref_friends_user_password";
    public static final String PREF_FRIENDS_USER_PHOTOURL = "pref_friends_user_photourl";
    public static final String PREF_FRIENDS_ACCOUNT_ASSOCIATIONS = "pref_friends_associations";

    /**
     * Static and shared by every accessor; it stays null until init runs.
     */
    private static SharedPreferences sharedPreferences;

    private WhitelabelPrefsManager() {
    }

    /**
     * Later calls return the first instance and ignore their context.
     */
    public static WhitelabelPrefsManager init(Context context) {
        if (sharedInstance != null)
            return sharedInstance;

        sharedInstance = new WhitelabelPrefsManager();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // First-run defaults: both permission flags are written as true once, and then a marker
        // key makes later inits skip this block.
        boolean initialized = sharedPreferences.getBoolean(PREFERENCES_INITIALIZED, false);
        if (!initialized) {
            // shared() already works here because sharedInstance was assigned above.
            shared().setAllowLocation(true);
            shared().setAllowNotifications(true);
            sharedPreferences.edit().putBoolean(PREFERENCES_INITIALIZED, true).commit();
        }

        return sharedInstance;
    }

    public static WhitelabelPrefsManager shared() {
        if (sharedInstance == null)
            throw new IllegalStateException("You must call init before getting the shared instance");

        return sharedInstance;
    }

    /**
     * Defaults to true when the key is missing, matching the first-run value.
     */
    public boolean getAllowLocation() {
        return sharedPreferences.getBoolean(PREF_ALLOW_LOCATION, true);
    }

    public void setAllowLocation(boolean allow) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(PREF_ALLOW_LOCATION, allow);
        edit.commit();
    }

    public boolean getAllowNotifications() {
        return sharedPreferences.getBoolean(PREF_ALLOW_NOTIFICATIONS, true);
    }

    public void setAllowNotifications(boolean allow) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(PREF_ALLOW_NOTIFICATIONS, allow);
        edit.commit();
    }

    public String getSessionId() {
        return sharedPreferences.getString(PREF_SESSION_ID, null);
    }

    public void setSessionId(String sessionId) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(PREF_SESSION_ID, sessionId);
        edit.commit();
    }

    public String getRefreshToken() {
        return sharedPreferences.getString(PREF_USERSESSION_REFRESH_TOKEN, null);
    }

    public long getRefreshTokenExpiration() {
        // Returns 0 when no expiration is stored, including after cleanUserSession.
        return sharedPreferences.getLong(PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION, 0);
    }

    /**
     * The token and its expiration go in one commit, so they are stored together.
     */
    public void setRefreshToken(String refreshToken, long refreshTokenExpiration) {

        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(PREF_USERSESSION_REFRESH_TOKEN, refreshToken);
        edit.putLong(PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION, refreshTokenExpiration);
        edit.commit();
    }

    /**
     * Removes only the refresh-token pair; the session id and friends data stay.
     */
    public void cleanUserSession() {

        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(PREF_USERSESSION_REFRESH_TOKEN);
        edit.remove(PREF_USERSESSION_REFRESH_TOKEN_EXPIRATION);
        edit.commit();
    }

    public String getServerEndpoint() {
        // Without a stored override, falls back to the API base URI of the shared Meridian
        // instance, which must be available when this is called.
        return sharedPreferences.getString(PREF_SERVER_ENDPOINT, Meridian.getShared().getAPIBaseUri().toString());
    }

    public void setServerEndpoint(String endpoint) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(PREF_SERVER_ENDPOINT, endpoint);
        edit.commit();
    }

    public String getCachedApp() {
        // Returns an empty string, not null, when nothing is cached.
        return sharedPreferences.getString(CACHE_APP, "");
    }

    public void setCachedApp(String appJson) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(CACHE_APP, appJson);
        edit.commit();
    }

    public boolean isDebugModeUnlocked() {
        return sharedPreferences.getBoolean(PREF_DEBUG_MODE_UNLOCKED, false);
    }

    public void setDebugModeUnlocked(boolean isUnlocked) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(PREF_DEBUG_MODE_UNLOCKED, isUnlocked);
        edit.commit();
    }

    /**
     * A null user clears only the key. The name, password and photo URL stay stored but are
     * ignored, because getFriendsUser treats a null or empty key as no user.
     */
    public void setFriendsUser(User user) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (user != null) {
            edit.putString(PREF_FRIENDS_USER_KEY, user.getKey());
            edit.putString(PREF_FRIENDS_USER_NAME, user.getFullName());
            edit.putString(PREF_FRIENDS_USER_PASSWORD, user.getPassword());
            edit.putString(PREF_FRIENDS_USER_PHOTOURL, user.getPhotoURL());
        } else {
            edit.putString(PREF_FRIENDS_USER_KEY, null);
        }
        edit.commit();
    }

    /**
     * Rebuilds a user only from a non-empty stored key; the other three fields may come back null.
     */
    public User getFriendsUser() {
        User user;
        if(Strings.isNullOrEmpty(sharedPreferences.getString(PREF_FRIENDS_USER_KEY, null))) {
            user = null;
        } else {
            user = new User();
            user.setKey(sharedPreferences.getString(PREF_FRIENDS_USER_KEY, null));
            user.setFullName(sharedPreferences.getString(PREF_FRIENDS_USER_NAME, null));
            user.setPassword(sharedPreferences.getString(PREF_FRIENDS_USER_PASSWORD, null));
            user.setPhotoURL(sharedPreferences.getString(PREF_FRIENDS_USER_PHOTOURL, null));
        }

        return user;
    }

    /**
     * Read-modify-write of the whole map, stored as one JSON object string; an existing email is
     * overwritten with the new key.
     */
    public void addAssociation(String email, String userKey) {
        final Map<String, String> map = getAssociations();
        map.put(email, userKey);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        JSONObject json = new JSONObject(map);
        String s = json.toString();

        editor.putString(PREF_FRIENDS_ACCOUNT_ASSOCIATIONS, s);
        editor.commit();
    }

    /**
     * Returns an empty map when nothing is stored, since "" does not parse as a JSON object and
     * the exception is swallowed. Malformed JSON likewise gives an empty map, and a failure
     * partway keeps the entries read so far.
     */
    public Map<String, String> getAssociations() {
        final Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(sharedPreferences.getString(PREF_FRIENDS_ACCOUNT_ASSOCIATIONS, ""));

            Iterator<String> iter = json.keys();
            if (iter != null) {
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    public void setAppViewerLastLocation(String appViewerLastLocation) {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(PREF_APPVIEWER_LAST_LOCATION, appViewerLastLocation);
        edit.commit();
    }

    public String getAppViewerLastLocation() {
        return sharedPreferences.getString(PREF_APPVIEWER_LAST_LOCATION, null);
    }
}
