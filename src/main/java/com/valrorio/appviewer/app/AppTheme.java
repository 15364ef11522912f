/*
 * Holds the current app's theme values, parsed from JSON by fromJSON. Colors start at build-time
 * defaults and are replaced only by readable values from the JSON, so callers always get a usable
 * int; the String getters turn them back into hex without alpha. logoUrl may be null and
 * innerStyle defaults to empty.
 */
package com.valrorio.appviewer.app;

import android.graphics.Color;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App colors, logo and inner style. Colors come as hex with or without '#'; the String getters
 * give them back as "#RRGGBB" for the web pages and the HTML template.
 */
public class AppTheme
{
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("AppTheme");

    // Dark grey: readable on white and apart from the default primary.
    private static final String DEFAULT_SECONDARY_COLOR = "555555";

    /**
     * Parsed without a fallback, so the build-time default must be a valid color.
     */
    private int primaryColor = parseColor(BuildConfig.ORG_DEFAULT_COLOR);
    private int secondaryColor = parseColor(DEFAULT_SECONDARY_COLOR);
    private String logoUrl;
    private String innerStyle = "";

    /**
     * Every key is optional. A missing or unreadable color keeps the default one.
     */
    public static AppTheme fromJSON(JSONObject jsonObject) throws JSONException
    {
        AppTheme appTheme = new AppTheme();
        if(jsonObject.has("primary_color"))
        {
            // The current value, the default, is passed as the fallback.
            appTheme.primaryColor = parseColor(jsonObject.getString("primary_color"), appTheme.primaryColor);
        }
        if(jsonObject.has("secondary_color"))
        {
            appTheme.secondaryColor = parseColor(jsonObject.getString("secondary_color"), appTheme.secondaryColor);
        }
        // Null when "logo" is absent, so callers must handle a missing logo.
        appTheme.logoUrl = jsonObject.optString("logo", null);
        // Empty string when "inner_style" is absent.
        appTheme.innerStyle = jsonObject.optString("inner_style");
        return appTheme;
    }

    private static int parseColor(String hex)
    {
        // "1A2B3C" and "#1A2B3C" both become #1A2B3C; Color.parseColor also accepts #AARRGGBB and
        // throws IllegalArgumentException for anything it rejects.
        return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    }

    private static int parseColor(String hex, int fallback)
    {
        try
        {
            // Trimmed so that " 1A2B3C " still parses.
            return parseColor(hex.trim());
        }
        catch(IllegalArgumentException e)
        {
            LOG.e("Bad color " + hex, e);
            return fallback;
        }
    }

    private static String toHex(int color)
    {
        // The mask drops alpha and %06X pads to six digits: 0xFF0000FF gives "#0000FF".
        // Locale.ENGLISH keeps the hex digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "#%06X", color & 0xFFFFFF);
    }

    public int getPrimaryColor()
    {
        return primaryColor;
    }

    public int getSecondaryColor()
    {
        return secondaryColor;
    }

    public String getPrimaryColorString()
    {
        return toHex(primaryColor);
    }

    public String getSecondaryColorString()
    {
        return toHex(secondaryColor);
    }

    public String getLogoUrl()
    {
        return logoUrl;
    }

    public String getInnerStyle()
    {
        return innerStyle;
    }
}
