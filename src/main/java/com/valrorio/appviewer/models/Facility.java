/*
 * Builds facility records from JSON and maps each facility type to icon and label resources.
 * fromJSON copies the optional category, type and name keys, turning the type string into a Type
 * constant through Type.fromString, which falls back to GENERIC. Each Type constant either carries
 * an explicit icon name, which several constants share, or uses its own lower-cased name. getIcon,
 * getStringId and getResId all build resource names from that one choice, and getIconDrawable
 * looks the drawable up through getResId.
 */
package com.valrorio.appviewer.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class Facility {
    private static final MeridianLogger LOG = MeridianLogger.forTag("Facility");

    private String category;
    private Type type;
    private String name;

    /**
     * Absent keys leave the matching field null, and an unrecognised type string yields GENERIC
     * rather than failing the parse.
     */
    public static Facility fromJSON(JSONObject jsonObject) throws JSONException {
        Facility facility = new Facility();

        if (jsonObject.has("category")) {
            facility.setCategory(jsonObject.getString("category"));
        }
        if (jsonObject.has("type")) {
            facility.setType(Type.fromString(jsonObject.getString("type")));
        }
        if (jsonObject.has("name")) {
            facility.setName(jsonObject.getString("name"));
        }

        return facility;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Constants given a string argument borrow that icon name, so several share one, e.g. CAFE and
     * CAFETERIA both resolve to restaurant. Constants without an argument leave icon null and use
     * their own name.
     */
    public enum Type {
        AED,
        AMUSEMENT_PARK,
        ASSET("asset_beacon"),
        ATM,
        ATTRACTION,
        BAGGAGE("generic"),
        BAGGAGE_CARTS("generic"),
        BANK("generic"),
        BAR,
        BUS,
        CAFE("restaurant"),
        CAFETERIA("restaurant"),
        CASHIER("generic"),
        CHANGING_ROOM,
        CHANGING_STATION,
        CHARGING_STATION("generic"),
        CLINIC,
        CLUB("generic"),
        COAT_CHECK,
        CONFERENCE_ROOM,
        CURRENCY_EXCHANGE("generic"),
        CUSTOMER_SERVICE("generic"),
        ELEVATOR,
        EMERGENCY_DEPT,
        EMERGENCY_EXIT,
        ESCALATOR,
        EXIT,
        EXHIBIT("generic"),
        FIRST_AID,
        FITNESS_CENTER,
        FOUNTAIN,
        GALLERY,
        GAMING,
        GATE,
        GENERIC,
        GLOBAL_ENTRY_OFFICE("generic"),
        HANDICAP,
        INFORMATION,
        KIOSK("generic"),
        LAB("lab"),
        LABEL_DEPARTMENT("generic"),
        LAPTOP_LOUNGE,
        LOST_FOUND("generic"),
        LOUNGE,
        MAILBOX("generic"),
        MUSEUM,
        NURSING_STATION,
        OPERATING_ROOM,
        OUTDOOR_AREA("generic"),
        PAGING_PHONE("phone"),
        PARKING,
        PET_RELIEF("generic"),
        PHARMACY,
        PHONE("paging_phone"),
        PLAY_AREA,
        PRINTER,
        REGISTRATION("generic"),
        RENTAL_CARS("generic"),
        RESTAURANT,
        RESTROOM,
        RESTROOM_ADA("restroom"),
        RESTROOM_FAMILY,
        RESTROOM_MEN,
        RESTROOM_MEN_ADA("restroom_men"),
        RESTROOM_WOMEN,
        RESTROOM_WOMEN_ADA("restroom_women"),
        REWARDS("generic"),
        SECURITY("security_checkpoint"),
        SECURITY_CHECKPOINT,
        SHOE_SHINE("generic"),
        SHOP,
        SPA,
        STADIUM,
        STAIRS,
        SWIMMING_POOL,
        TAXI,
        THEATER,
        TICKETING,
        TOURS("generic"),
        TRAIN,
        TRAINING,
        VALET("generic"),
        VENDING_MACHINES("vending_machine"),
        WATER_FOUNTAIN,
        WEDDING,
        ;

        /**
         * Null for constants built with the no-argument constructor; every lookup below then falls
         * back to the lower-cased constant name.
         */
        private String icon;

        Type() {
        }

        Type(String icon) {
            this.icon = icon;
        }

        /**
         * Puts MeridianApplication.WHITELABEL_ICON_PREFIX in front of the base name, e.g.
         * RESTROOM_ADA gives the prefix plus restroom, and RESTROOM_FAMILY gives the prefix plus
         * restroom_family. Locale.ROOT keeps the lowercasing the same under every device locale.
         */
        public String getIcon() {
            return MeridianApplication.WHITELABEL_ICON_PREFIX + (!Strings.isNullOrEmpty(icon) ? icon : toString().toLowerCase(Locale.ROOT));
        }

        /**
         * Looks up a string resource named ic_ plus the same base name, e.g. ic_restaurant for
         * CAFE. Returns 0 for a null context, and also when getIdentifier finds nothing; the
         * second case is logged.
         */
        public int getStringId(Context context) {
            if (context == null) {
                return 0;
            }
            String iconName = "ic_" + (!Strings.isNullOrEmpty(icon) ? icon : toString().toLowerCase(Locale.ROOT));
            int stringId = context.getResources().getIdentifier(iconName, "string", context.getPackageName());
            if (stringId == 0) {
                LOG.e("String not found: %s", iconName);
            }
            return stringId;
        }

        /**
         * Resolves the drawable named by getIcon in the app's own package; getIdentifier returns 0
         * when no such drawable exists.
         */
        public int getResId(Context context) {
            return context.getResources().getIdentifier(getIcon(), "drawable", context.getPackageName());
        }

        public Drawable getIconDrawable(Context context) {
            int resId = getResId(context);
            // A 0 id means no drawable, so null is returned instead of passing 0 to getDrawable,
            // which throws for an invalid id.
            return resId != 0 ? context.getResources().getDrawable(resId) : null;
        }

        /**
         * Upper-cases with Locale.ROOT before valueOf, so restroom_men matches RESTROOM_MEN. An
         * unknown name makes valueOf throw IllegalArgumentException, and a null argument throws on
         * toUpperCase. Both are caught and give GENERIC.
         */
        public static Type fromString(String type) {
            try {
                return valueOf(type.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                return GENERIC;
            }
        }
    }
}
