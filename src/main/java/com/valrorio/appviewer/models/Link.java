/*
 * Describes a navigation target inside the app: a Kind plus whichever id, title, URL, map,
 * placemark, amenity, event-date or friends fields that kind uses. Links are built either by the
 * static factories or by fromJSON. Each factory sets the kind and only the fields that kind reads.
 * fromJSON fills fields from a server object keyed by names such as kind, type, label and dtstart.
 * Links pass between Android components as Parcelables; writeToParcel and the Parcel constructor
 * must keep the same field order, and only part of the state makes that trip.
 */
package com.valrorio.appviewer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.tags.TagBeacon;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Link implements Parcelable {
    private final static WhitelabelLogger LOG = WhitelabelLogger.forTag("Link");
    /**
     * Android calls this to rebuild Links from a Parcel, including a nested redirect Link stored
     * inside the outer one.
     */
    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    /**
     * fromJSON uppercases the server's kind string and matches it to these constant names, so
     * renaming a constant changes which server values parse.
     */
    public enum Kind {
        PAGE,
        EVENT,
        PLACEMARK,
        TAG,
        HOME,
        SEARCH,
        FEATUREDPAGE,
        AMENITIES,
        NEAREST_AMENITY,
        DIRECTIONS,
        DIRECTIONS_TO_TYPE,
        SHOW_ON_MAP,
        ACCOUNT,
        MAP, FRIENDS
    }

    /**
     * fromJSON matches the uppercased mode string against these names; forWebpage with a name and
     * URL falls back to BROWSER when given null.
     */
    public enum Mode {
        BROWSER, HOSTED
    }

    private TagBeacon tag;

    private String id;
    private Kind kind;
    private Facility.Type facilityType;
    private Page.Type pageType;

    private String name;
    private String title;
    private String url;
    private String imageURL;
    private Mode mode;
    private String amenitiesCategory;

    private String mapId;
    private String appId;
    private Placemark placemark;

    private boolean isFacility;
    private boolean allDay;
    private boolean requiresLogin;

    private String groupedBy;

    private Date startDate;
    private Date endDate;
    private String startDateString;
    private String endDateString;

    private Link redirectToLink;

    /**
     * -1 is the value when no step was given, and only friends(int) sets another; the Parcel
     * constructor does not read it, so unparceled Links also carry -1.
     */
    private int step = -1;
    private String inviteKey;

    private DirectionsDestination destination;

    public Link() { }

    /**
     * Reads in exactly the order writeToParcel writes: id, kind, facility type, page type, name,
     * title, url, image URL, mode, category, all-day flag, start and end dates, redirect link, map
     * id, app id. A change to one method must be mirrored in the other, or later values land in
     * the wrong fields. Fields outside this list, such as placemark, tag, destination,
     * requiresLogin, inviteKey and the raw date strings, keep their declared defaults.
     */
    protected Link(Parcel in) {
        id = in.readString();
        kind = (Kind) in.readValue(Kind.class.getClassLoader());
        facilityType = (Facility.Type) in.readValue(Facility.Type.class.getClassLoader());
        pageType = (Page.Type) in.readValue(Page.Type.class.getClassLoader());
        name = in.readString();
        title = in.readString();
        url = in.readString();
        imageURL = in.readString();
        mode = (Mode) in.readValue(Mode.class.getClassLoader());
        amenitiesCategory = in.readString();
        // allDay was written as a boxed Boolean through writeSerializable; the cast and
        // auto-unboxing turn it back into the primitive.
        allDay = (Boolean) in.readSerializable();
        startDate = (Date) in.readValue(Date.class.getClassLoader());
        endDate = (Date) in.readValue(Date.class.getClassLoader());
        redirectToLink = (Link) in.readValue(Link.class.getClassLoader());
        mapId = in.readString();
        appId = in.readString();
    }
    /**
     * Used by factories for kinds that need no further data; every other field stays at its
     * default.
     */
    private Link(Kind kind) {
        this.kind = kind;
    }

    public static Link search() {
        return new Link(Kind.SEARCH);
    }

    public static Link home() {
        return new Link(Kind.HOME);
    }

    public static Link account() {
        return new Link(Kind.ACCOUNT);
    }

    /**
     * The redirect target is stored as given and is written inside the account link when it is
     * parceled.
     */
    public static Link account(Link redirectTo) {
        Link accountLink = new Link(Kind.ACCOUNT);
        accountLink.setRedirectToLink(redirectTo);
        return accountLink;
    }

    public static Link amenities() {
        return new Link(Kind.AMENITIES);
    }

    /**
     * Each shorter map overload passes null for the missing arguments, so map("Level 2") yields a
     * MAP link with only that title set.
     */
    public static Link map(String title) { return map(title, null, null); }

    public static Link map(String title, String appId, String mapId) { return map(title, appId, mapId, null); }

    public static Link map(String title, String appId, String mapId, DirectionsDestination destination) {
        Link link = new Link(Kind.MAP);
        link.setTitle(title);
        link.setAppId(appId);
        link.setMapId(mapId);
        link.setDestination(destination);
        return link;
    }

    public static Link friends() {
        return new Link(Kind.FRIENDS);
    }

    public static Link friends(int step) {
        Link link = new Link(Kind.FRIENDS);
        link.setStep(step);
        return link;
    }

    /**
     * Each friends factory sets at most one of step or inviteKey; the other stays -1 or null.
     */
    public static Link friends(String inviteKey) {
        Link link = new Link(Kind.FRIENDS);
        link.setInviteKey(inviteKey);
        return link;
    }

    public static Link forPage(String pageId, Page.Type type, String title) {
        Link link = new Link();
        link.kind = Kind.PAGE;
        link.pageType = type;
        link.id = pageId;
        link.title = title;
        return link;
    }

    /**
     * Copies the page's mode as given, with no BROWSER fallback, unlike the string overload. This
     * overload also sets the id, which the string overloads leave null. page must be non-null
     * since its getters are called.
     */
    public static Link forWebpage(Page page) {
        Link link = new Link();
        link.id = page.getId();
        link.title = page.getName();
        link.kind = Kind.PAGE;
        link.pageType = Page.Type.WEBPAGE;
        link.mode = page.getMode();
        link.url = page.getUrl();
        link.requiresLogin = page.requiresLogin();
        return link;
    }

    public static Link forWebpage(String name, String url, Mode mode) {
        return forWebpage(name, url, mode, false);
    }

    public static Link forWebpage(String name, String url, Mode mode, boolean requiresLogin) {
        Link link = new Link();
        link.title = name;
        link.kind = Kind.PAGE;
        link.pageType = Page.Type.WEBPAGE;
        // A null mode becomes BROWSER, so links built through this overload always carry a mode.
        if (mode != null) {
            link.mode = mode;
        } else {
            link.mode = Mode.BROWSER;
        }
        link.url = url;
        link.requiresLogin = requiresLogin;
        return link;
    }

    // Amenities
    public static Link forNearestAmenity(String categoryName, String category) {
        Link link = new Link();
        link.title = categoryName;
        link.kind = Kind.NEAREST_AMENITY;
        link.amenitiesCategory = category;
        return link;
    }

    // Amenities
    public static Link forAmenitiesCategory(String title, Facility.Type type, String category) {
        Link link = new Link();
        // Shares Kind.AMENITIES with amenities(), which leaves title, type and category null, so
        // readers of this kind meet both shapes.
        link.kind = Kind.AMENITIES;
        link.title = title;
        link.facilityType = type;
        link.amenitiesCategory = category;
        return link;
    }

    // Directions
    public static Link forDirectionsToPlacemark(String placemarkName, String placemarkId, String mapId) {
        Link link = new Link();
        link.kind = Kind.DIRECTIONS;
        link.setId(placemarkId);
        link.setTitle(placemarkName);
        link.setMapId(mapId);
        return link;
    }

    // Directions
    public static Link forDirectionsToPlacemark(Placemark placemark) {
        Link link = new Link();
        // Only the placemark is stored; id, title and mapId stay null, unlike the string overload,
        // which stores those three and no placemark.
        link.kind = Kind.DIRECTIONS;

        link.placemark = placemark;
        return link;
    }

    // Directions
    public static Link forDirectionsToPlacemarkType(Facility.Type placemarkType) {
        Link link = new Link();
        link.kind = Kind.DIRECTIONS_TO_TYPE;
        link.facilityType = placemarkType;
        return link;
    }

    // Show on map
    public static Link forShowOnMapPlacemark(Placemark placemark) {
        Link link = new Link();
        link.kind = Kind.SHOW_ON_MAP;
        link.placemark = placemark;
        // placemark must be non-null because its name is read here to fill the title.
        link.title = placemark.getName();
        return link;
    }

    public static Link forPlacemark(String title, String placemarkId) {
        Link link = new Link();
        link.title = title;
        link.kind = Kind.PLACEMARK;
        link.id = placemarkId;
        return link;
    }

    public static Link forTag(TagBeacon assetBeacon) {
        Link link = new Link();
        link.kind = Kind.TAG;
        link.tag = assetBeacon;
        return link;
    }

    public static Link forEvent(String eventId, String name) {
        Link link = new Link();
        link.id = eventId;
        // The event's label goes into name, not title, unlike most other factories.
        link.name = name;
        link.kind = Kind.EVENT;
        return link;
    }

    /**
     * Builds a Link field by field, and absent keys leave fields at their defaults. Only
     * IllegalArgumentException from an unknown enum name is caught. On that error, fields already
     * set are kept and every later key is skipped. For example, with kind "page", type "webpage"
     * and mode "popup", the link gets PAGE and WEBPAGE but no facility flag, grouping,
     * requiresLogin, allDay or dates. JSONException from getString still reaches the caller.
     */
    public static Link fromJSON(JSONObject json) throws JSONException {
        // Logs the whole input object at debug level before any field is parsed.
        LOG.d("Link JSON: %s", json.toString());
        Link link = new Link();
        try {
            if (json.has("id")) {
                link.setId(json.getString("id"));
            }
            if (json.has("kind")) {
                link.setKind(Kind.valueOf(json.getString("kind").toUpperCase(Locale.ENGLISH)));
            }
            // Must run after kind is set. The same type string becomes a facility type for
            // PLACEMARK links and a page type for PAGE links. It is ignored for every other kind
            // or when kind is absent.
            if (json.has("type") && link.getKind() != null) {
                switch (link.getKind()) {
                    case PLACEMARK:
                        link.setFacilityType(Facility.Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH)));
                        break;
                    case PAGE:
                        link.setPageType(Page.Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH)));
                        break;
                }
            }
            if (json.has("label")) {
                link.setName(json.getString("label"));
            }
            // name is applied after label, so when both keys are present name wins.
            if (json.has("name")) {
                link.setName(json.getString("name"));
            }
            if (json.has("title")) {
                link.setTitle(json.getString("title"));
            }
            if (json.has("url")) {
                link.setUrl(json.getString("url"));
            }
            // link serves as a fallback URL, used only when url is absent.
            if (json.has("link") && !json.has("url")) {
                link.setUrl(json.getString("link"));
            }
            if (json.has("image")) {
                link.setImageURL(json.getString("image"));
            }
            if (json.has("mode")) {
                link.setMode(Mode.valueOf(json.getString("mode").toUpperCase(Locale.ENGLISH)));
            }
            // These opt calls never throw; missing keys give false, or null for grouped_by.
            link.setFacility(json.optBoolean("is_facility", false));
            link.setGroupedBy(json.optString("grouped_by", null));
            link.setRequiresLogin(json.optBoolean("requires_login", false));
            link.setAllDay(json.optBoolean("allday", false));
            if (json.has("dtstart")) {
                // The raw string is stored before parsing, so it survives even when parseDate
                // fails and startDate stays null.
                link.setStartDateString(json.getString("dtstart"));
                // Throwable is caught so a bad date only logs and the rest of the object still
                // parses.
                try {
                    link.setStartDate(Dates.parseDate(json.getString("dtstart")));

                } catch (Throwable e) {
                    LOG.e("Error parsing date: " + json.getString("dtstart"), e);
                }
            }
            if (json.has("dtend")) {
                // As with dtstart, the raw end string is kept whether or not parsing succeeds.
                link.setEndDateString(json.getString("dtend"));
                try {
                    link.setEndDate(Dates.parseDate(json.getString("dtend")));

                } catch (Throwable e) {
                    LOG.e("Error parsing date: " + json.getString("dtend"), e);
                }
            }
        } catch (IllegalArgumentException e) {
            // valueOf throws for kind, type or mode values that have no matching enum constant
            LOG.e("Error parsing this", e);
        }
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order exactly.
        dest.writeString(id);
        dest.writeValue(kind);
        dest.writeValue(facilityType);
        dest.writeValue(pageType);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(imageURL);
        dest.writeValue(mode);
        dest.writeString(amenitiesCategory);
        // allDay is boxed to Boolean and written as a Serializable, which the Parcel constructor
        // unboxes.
        dest.writeSerializable(allDay);
        dest.writeValue(startDate);
        dest.writeValue(endDate);
        // writeValue stores the nested redirect Link as a Parcelable, so a chain of redirects is
        // written recursively.
        dest.writeValue(redirectToLink);
        dest.writeString(mapId);
        dest.writeString(appId);
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Facility.Type getFacilityType() {
        return facilityType;
    }

    public void setFacilityType(Facility.Type facilityType) {
        this.facilityType = facilityType;
    }

    public Page.Type getPageType() {
        return pageType;
    }

    public void setPageType(Page.Type pageType) {
        this.pageType = pageType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getAmenitiesCategory() {
        return amenitiesCategory;
    }

    public void setAmenitiesCategory(String amenitiesCategory) {
        this.amenitiesCategory = amenitiesCategory;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public void setPlacemark(Placemark placemark) {
        this.placemark = placemark;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setRedirectToLink(Link link) {
        this.redirectToLink = link;
    }

    public Link getRedirectToLink() {
        return redirectToLink;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return this.step;
    }

    public String getInviteKey() {
        return inviteKey;
    }

    public void setInviteKey(String inviteKey) {
        this.inviteKey = inviteKey;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public DirectionsDestination getDestination() {
        return destination;
    }

    public void setDestination(DirectionsDestination destination) {
        this.destination = destination;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isFacility() {
        return isFacility;
    }

    public void setFacility(boolean facility) {
        isFacility = facility;
    }

    public String getGroupedBy() {
        return groupedBy;
    }

    public void setGroupedBy(String groupedBy) {
        this.groupedBy = groupedBy;
    }

    public TagBeacon getTag() {
        return tag;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    /**
     * Private because only fromJSON sets the raw date strings.
     */
    private void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    private void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    @Override
    public String toString() {
        // Prints every field, including placemark, tag and destination, which do not cross the
        // parcel. redirectToLink prints through its own toString, so nested redirects nest in the
        // output.
        return "Link{" +
                "id='" + id + '\'' +
                ", kind=" + kind +
                ", facilityType=" + facilityType +
                ", pageType=" + pageType +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", mode=" + mode +
                ", amenitiesCategory='" + amenitiesCategory + '\'' +
                ", placemark=" + placemark +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", startDateString='" + startDateString + '\'' +
                ", endDateString='" + endDateString + '\'' +
                ", allDay=" + allDay +
                ", requiresLogin=" + requiresLogin +
                ", redirectToLink=" + redirectToLink +
                ", step=" + step +
                ", inviteKey='" + inviteKey + '\'' +
                ", appId='" + appId + '\'' +
                ", mapId='" + mapId + '\'' +
                ", destination=" + destination +
                ", isFacility=" + isFacility +
                ", groupedBy='" + groupedBy + '\'' +
                ", tag=" + tag +
                '}';
    }
}
