/*
 * Holds the descriptive fields of an app along with its feature flags. fromJSONObject reads every
 * scalar with lenient opt* lookups, so a missing key gives a default instead of an exception. The
 * "features" array is turned into App.Feature values, and unknown names are logged and skipped.
 * The rest of the class is accessors, plus add and remove helpers for the feature set.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AppInfo
{
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("AppInfo");

    private String appId;
    private String domain;
    private String orgId;
    private String name;
    private String versionName;
    private int appLevel;
    private boolean standardUI;
    private String location;
    private String address;
    private double distance;
    /**
     * The features field is a set, so a feature listed twice in the JSON is stored once;
     * App.isTagTrackingEnabled queries it.
     */
    private Set<App.Feature> features = new HashSet<>();

    public static AppInfo fromJSONObject(JSONObject jsonObject) throws JSONException
    {
        AppInfo appInfo = new AppInfo();
        // Missing keys yield defaults: "" for strings, 0 for app_level, false for standard_ui and
        // NaN for distance (optDouble's default).
        appInfo.setAppId(jsonObject.optString("id"));
        appInfo.setDomain(jsonObject.optString("domain"));
        appInfo.setOrgId(jsonObject.optString("org_id"));
        appInfo.setName(jsonObject.optString("name"));
        appInfo.setVersionName(jsonObject.optString("version_name"));
        appInfo.setAppLevel(jsonObject.optInt("app_level"));
        appInfo.setStandardUI(jsonObject.optBoolean("standard_ui"));
        appInfo.setLocation(jsonObject.optString("location"));
        appInfo.setAddress(jsonObject.optString("address"));
        appInfo.setDistance(jsonObject.optDouble("distance"));

        // optJSONArray returns null when "features" is absent or not an array, and in that case
        // the set stays empty.
        JSONArray featuresJsonArray = jsonObject.optJSONArray("features");
        if(featuresJsonArray !=null)
        {
            for(int i=0;i<featuresJsonArray.length();i++)
            {
                try
                {
                    // Names are upper-cased with Locale.ENGLISH before the enum lookup. For
                    // ["beacons","Zones","foo"], the set becomes {BEACONS, ZONES}, and "foo" hits
                    // the IllegalArgumentException catch, is logged and is skipped without
                    // stopping the loop.
                    appInfo.addFeature(App.Feature.valueOf(featuresJsonArray.getString(i).toUpperCase(Locale.ENGLISH)));
                }
                catch(IllegalArgumentException e)
                {
                    LOG.e("Couldnt find feature %s", featuresJsonArray.getString(i));
                }
            }
        }

        return appInfo;
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getOrgId()
    {
        return orgId;
    }

    public void setOrgId(String orgId)
    {
        this.orgId = orgId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    public int getAppLevel()
    {
        return appLevel;
    }

    public void setAppLevel(int appLevel)
    {
        this.appLevel = appLevel;
    }

    public boolean isStandardUI()
    {
        return standardUI;
    }

    public void setStandardUI(boolean standardUI)
    {
        this.standardUI = standardUI;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public Set<App.Feature> getFeatures()
    {
        return features;
    }

    /**
     * This replaces the set object itself; callers of addFeature and removeFeature then change
     * whatever set was passed in.
     */
    public void setFeatures(Set<App.Feature> features)
    {
        this.features = features;
    }

    public void addFeature(App.Feature feature)
    {
        this.features.add(feature);
    }

    public void removeFeature(App.Feature feature)
    {
        this.features.remove(feature);
    }

    @Override public String toString()
    {
        return "App{" +
            "appId='" + appId + '\'' +
            ", domain='" + domain + '\'' +
            ", orgId='" + orgId + '\'' +
            ", name='" + name + '\'' +
            ", versionName='" + versionName + '\'' +
            ", appLevel=" + appLevel +
            ", standardUI=" + standardUI +
            ", location='" + location + '\'' +
            ", address='" + address + '\'' +
            ", distance=" + distance +
            ", features=" + features +
            '}';
    }
}
