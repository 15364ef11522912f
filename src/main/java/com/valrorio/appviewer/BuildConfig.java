package com.valrorio.appviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valrorio.atm15";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ArubaAtmosphere";
    public static final int VERSION_CODE = 31001;
    public static final String VERSION_NAME = "3.1.0";
    // Fields from the variant
    public static final String SAMPLE_APP_ID = "YOUR_SAMPLE_APP_ID";
    public static final boolean HIDE_BLUE_DOT = false;
    public static final boolean ALLOW_SSL = true;
    public static final String MERIDIAN_API_BASE_URI = "http://edit.meridianapps.com";
    public static final boolean LOGIN_BARRIER = false;
    public static final boolean MERIDIAN_AUTO_ADVANCE_ROUTE = true;
    public static final boolean PUSH_ENABLED = true;
    public static final String AUTO_LAUNCH_DEFAULT = "YOUR_AUTO_LAUNCH_APP_ID";
    public static final int AUTO_LAUNCH_TIMEOUT = 7000;
    public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
    public static final String UA_PROD_SECRET = "YOUR_UA_PROD_SECRET";
    public static final String UA_PROD_KEY = "YOUR_UA_PROD_KEY";
    public static final String LOCATION_SHARING_URL_FORMAT = "meridian/sharing";
    public static final String ANALYTICS_ID = "YOUR_ANALYTICS_ID";
    public static final String DEFAULT_LAUNCH_APP = "YOUR_DEFAULT_LAUNCH_APP_ID";
    public static final boolean UA_TRACK_LOCATION = false;
    public static final String ORG_DEFAULT_COLOR = "133364";
    public static final boolean SHOW_TAGS = false;
    public static final boolean IS_WHITELABEL = true;
    public static final boolean USE_COMPASS = true;
    public static final String DEFAULT_LAUNCH_ORG = "";
    public static final String HOCKEY_APP_ID = "";
}
