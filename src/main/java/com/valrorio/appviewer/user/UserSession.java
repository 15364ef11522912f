/*
 * Holds a token session: an access token, an optional refresh token and an absolute expiry in
 * epoch milliseconds, built from a JSON token response. The two static login methods send an
 * organization login request to the current app's login URL, using either a username and password
 * or a refresh token. The listener receives the resulting session, or null on any error. A stable
 * per-device UUID is also derived here.
 */
package com.valrorio.appviewer.user;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.OrganizationLoginRefreshRequest;
import com.valrorio.appviewer.requests.OrganizationLoginRequest;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
    /**
     * Lifetime in seconds, used when the response has no expires_in; 7200 seconds is two hours.
     */
    private static final int MERIDIAN_DEFAULT_TOKEN_EXPIRATION = 7200;
    public static final String MERIDIAN_OAUTH_CLIENT_ID = "meridian";

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("UserSession");

    /**
     * Package-private, so other classes in this package can read and set these directly as well as
     * through the accessors.
     */
    String accessToken;
    String refreshToken;
    long expiresAt;

    private UserSession() {
    }

    /**
     * Returns null instead of throwing when access_token is missing or not a string; refresh_token
     * is optional and stays null when absent.
     */
    public static UserSession fromJSON(JSONObject response) {
        UserSession us;

        try {
            us = new UserSession();
            us.setAccessToken(response.getString("access_token"));
            us.setRefreshToken(response.optString("refresh_token", null));
            // Converts the relative lifetime in seconds into an absolute time in milliseconds. For
            // example, expires_in 3600 received at time t gives t + 3,600,000, and the default
            // gives t + 7,200,000.
            us.setExpiresAt(System.currentTimeMillis() + response.optLong("expires_in", MERIDIAN_DEFAULT_TOKEN_EXPIRATION) * 1000);
        } catch (JSONException e) {
            us = null;
        }

        return us;
    }

    /**
     * Sends nothing when listener is null, since no one would receive the result. Failures are
     * logged and reported to the listener as a null session, so callers only need onResponse.
     */
    public static void login(Context ctx, String username, String password, final MeridianRequest.Listener<UserSession> listener) {
        if (listener != null) {
            OrganizationLoginRequest req = new OrganizationLoginRequest.Builder()
                    .setContext(ctx)
                    .setURL(MeridianApplication.getCurrentApp().getOrganization().getLoginURL())
                    .setUsername(username)
                    .setPassword(password)
                    .setListener(new MeridianRequest.Listener<UserSession>() {
                        @Override
                        public void onResponse(UserSession response) {
                            listener.onResponse(response);
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            LOG.e("Error logging user in", error);
                            listener.onResponse(null);
                        }
                    }).build();
            req.sendRequest();
        }
    }

    public static void loginWithToken(Context ctx, String refreshToken, final MeridianRequest.Listener<UserSession> listener) {
        // Besides needing a listener, this skips the request when the organization's login URL
        // fails validation; in that case the listener is never called.
        if (listener != null && Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getLoginURL())) {
            OrganizationLoginRefreshRequest req = new OrganizationLoginRefreshRequest.Builder()
                    .setContext(ctx)
                    .setURL(MeridianApplication.getCurrentApp().getOrganization().getLoginURL())
                    .setRefreshToken(refreshToken)
                    .setListener(new MeridianRequest.Listener<UserSession>() {
                        @Override
                        public void onResponse(UserSession response) {
                            listener.onResponse(response);
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            LOG.e("Error logging user in", error);
                            listener.onResponse(null);
                        }
                    }).build();
            req.sendRequest();
        }
    }

    /**
     * The name-based UUIDs come from the UTF-8 bytes of an id, so the same id always maps to the
     * same UUID; only the random fallback changes from call to call.
     */
    public static UUID getDeviceId(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try
        {
            // A missing ANDROID_ID, or this one value, is not used as a source; the telephony
            // device id is tried instead.
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                return UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                final String deviceId = ((TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                return deviceId != null
                        ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))
                        : UUID.randomUUID();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Rethrown unchecked so callers need not declare the encoding exception.
            throw new RuntimeException(e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Override
    public String toString() {
        return "UserSession{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresAt=" + expiresAt +
                '}';
    }
}
