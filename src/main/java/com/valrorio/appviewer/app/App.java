/*
 * Builds the in-memory model of an app from its JSON description. fromJSON keeps the raw JSON and
 * hands each section to a helper or to that model's own parser. A missing section leaves
 * organization, theme, featured content or app info null, but always yields empty lists for maps
 * and facilities. fromAppSearchJSON reuses the same path by wrapping a search result as the
 * "properties" section. The remaining methods are accessors plus a few lookups that read
 * organization flags, app info features and the map list.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Map;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.collections.Lists;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class App
{
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("App");

    /**
     * Feature names as AppInfo parses them: incoming strings are upper-cased and matched against
     * these constants, so lower-case "beacons" becomes BEACONS.
     */
    public enum Feature
    {
        ASSET_TRACKING,
        APP_MAKER,
        APPLE_LOCATION,
        BEACONS,
        BLU_DOT_KIT,
        DEMO,
        LEGACY_PLACEMARKS,
        LEGACY_ROUTING,
        LOCATION_SHARING,
        NAV_KIT,
        NEW_SDK,
        REPORTS,
        TRIAL,
        ZONES
    }

    /**
     * Fields are package-private, so classes in this package can reach them as well as the public
     * accessors.
     */
    JSONObject appJSONObject;
    AppFeatured appFeatured;
    AppInfo appInfo;
    AppTheme appTheme;
    Organization organization;
    List<Map> maps;
    List<Facility> facilities;

    public static App fromJSON(JSONObject jsonObject) throws JSONException
    {
        // The whole incoming JSON is written to the debug log on every parse.
        LOG.d("Got this JSON for an app object: %s", jsonObject.toString());

        App app = new App();

        // Store the app level JSON
        app.setAppJSONObject(jsonObject);

        // AppInfo
        if(jsonObject.has("properties"))
        {
            JSONObject jsonProperties = jsonObject.getJSONObject("properties");

            AppInfo appInfo = AppInfo.fromJSONObject(jsonProperties);
            app.setAppInfo(appInfo);
        }

        // Organization
        app.setOrganization(organizationFromJSON(jsonObject));

        // AppTheme - either at the top level or inside the properties
        app.setAppTheme(appThemeFromJSON(jsonObject));

        // AppFeatured
        app.setAppFeatured(appFeaturedFromJSON(jsonObject));

        // Maps
        app.setMaps(appMapsFromJSON(jsonObject));

        // Facilities
        app.setFacilities(appFacilitiesFromJSON(jsonObject));

        LOG.d("GOT THIS APP: %s", app);

        return app;
    }

    /**
     * A top-level "theme" wins; "properties.theme" is read only when there is no top-level key at
     * all, and null comes back when neither exists.
     */
    private static AppTheme appThemeFromJSON(JSONObject jsonObject) throws JSONException
    {
        AppTheme appTheme = null;
        if(jsonObject.has("theme"))
        {
            appTheme = AppTheme.fromJSON(jsonObject.getJSONObject("theme"));
        }
        else if(jsonObject.has("properties"))
        {
            JSONObject jsonProperties = jsonObject.getJSONObject("properties");
            if(jsonProperties.has("theme"))
            {
                appTheme = AppTheme.fromJSON(jsonProperties.getJSONObject("theme"));
            }
        }
        return appTheme;
    }

    private static Organization organizationFromJSON(JSONObject jsonObject) throws JSONException
    {
        Organization organization = null;
        if(jsonObject.has("organization"))
        {
            organization = Organization.fromJSON(jsonObject.getJSONObject("organization"));
        }
        return organization;
    }

    private static AppFeatured appFeaturedFromJSON(JSONObject jsonObject) throws JSONException
    {
        AppFeatured appFeatured = null;
        if(jsonObject.has("featured"))
        {
            appFeatured = AppFeatured.fromJSON(jsonObject.getJSONObject("featured"));
        }
        return appFeatured;
    }

    /**
     * Maps keep the array order, which decides which map getDefaultMap finds first. A missing
     * "maps" key gives an empty list rather than null.
     */
    private static List<Map> appMapsFromJSON(JSONObject jsonObject) throws JSONException
    {
        List<Map> maps;
        if(jsonObject.has("maps"))
        {
            JSONArray jsonMapsArray = jsonObject.getJSONArray("maps");
            maps = Lists.newArrayList();
            for(int i=0; i<jsonMapsArray.length();i++)
            {
                maps.add(Map.fromJSON(jsonMapsArray.getJSONObject(i)));
            }
        }
        else
        {
            maps = Lists.newArrayList();
        }
        return maps;
    }

    /**
     * "facilities" is an object whose values must all be arrays; they are flattened into one list
     * in the order the key iterator yields. With {"a":[f1,f2],"b":[f3]} and that key order, the
     * result is [f1,f2,f3]. A value that is not an array throws JSONException.
     */
    private static List<Facility> appFacilitiesFromJSON(JSONObject jsonObject) throws JSONException
    {
        List<Facility> facilities;
        if(jsonObject.has("facilities"))
        {
            JSONObject jsonFacilitiesObject = jsonObject.getJSONObject("facilities");
            Iterator<String> jsonFacilitiesKeys = jsonFacilitiesObject.keys();
            facilities = Lists.newArrayList();
            while(jsonFacilitiesKeys.hasNext())
            {
                String key = jsonFacilitiesKeys.next();
                JSONArray jsonFacilitiesArray = jsonFacilitiesObject.getJSONArray(key);
                for(int i=0; i<jsonFacilitiesArray.length();i++)
                {
                    facilities.add(Facility.fromJSON(jsonFacilitiesArray.getJSONObject(i)));
                }
            }
        }
        else
        {
            facilities = Lists.newArrayList();
        }
        return facilities;
    }

    /**
     * The search result becomes the "properties" object, so only AppInfo and a properties-level
     * theme can be filled. The stored app JSON is this wrapper, not the original object.
     */
    public static App fromAppSearchJSON(JSONObject jsonObject) throws JSONException
    {
        JSONObject appJSONObject = new JSONObject();
        appJSONObject.put("properties", jsonObject);
        return fromJSON(appJSONObject);
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;
    }

    public AppInfo getAppInfo()
    {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo)
    {
        this.appInfo = appInfo;
    }

    public AppTheme getAppTheme()
    {
        return appTheme;
    }

    public void setAppTheme(AppTheme appTheme)
    {
        this.appTheme = appTheme;
    }

    public AppFeatured getAppFeatured()
    {
        return appFeatured;
    }

    public void setAppFeatured(AppFeatured appFeatured)
    {
        this.appFeatured = appFeatured;
    }

    public List<Map> getMaps()
    {
        return maps;
    }

    public void setMaps(List<Map> maps)
    {
        this.maps = maps;
    }

    public JSONObject getAppJSONObject()
    {
        return appJSONObject;
    }

    public void setAppJSONObject(JSONObject appJSONObject)
    {
        this.appJSONObject = appJSONObject;
    }

    /**
     * Returns the first map flagged as default, or null when maps is null, empty, or has no
     * flagged map.
     */
    public Map getDefaultMap()
    {
        Map defaultMap = null;
        if(maps!=null)
        {
            for(Map map:maps)
            {
                if(map.isDefaultMap())
                {
                    defaultMap = map;
                    break;
                }
            }
        }
        return defaultMap;
    }

    public List<Facility> getFacilities()
    {
        return facilities;
    }

    public void setFacilities(List<Facility> facilities)
    {
        this.facilities = facilities;
    }

    public boolean isLocationSharingEnabled()
    {
        return organization!=null && organization.isLocationSharingEnabled();
    }

    /**
     * Reads appInfo's feature set directly, so appInfo must be set first; fromJSON sets it only
     * when "properties" is present.
     */
    public boolean isTagTrackingEnabled()
    {
        return appInfo.getFeatures().contains(App.Feature.ASSET_TRACKING);
    }

    public boolean isAccountEnabled()
    {
        return organization!=null && organization.isAccountEnabled();
    }

    @Override public String toString()
    {
        return "App{" +
            "appInfo=" + appInfo +
            ", organization=" + organization +
            ", appTheme=" + appTheme +
            ", appFeatured=" + appFeatured +
            ", maps=" + maps +
            ", facilities=" + facilities +
            '}';
    }
}
