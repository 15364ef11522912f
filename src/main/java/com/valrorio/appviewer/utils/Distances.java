/*
 * Converts a distance in meters to miles as text with one decimal in the device's locale: 2000 m /
 * 1609.344 = 1.2427 gives "1.2" ("1,2" in a locale with a decimal comma).
 */
package com.valrorio.appviewer.utils;

import java.util.Locale;

public class Distances {
    private static final double METERS_PER_MILE = 1609.344;

    /**
     * One decimal, such as "1.2"; an unknown (NaN) distance gives "-".
     */
    public static String metersToMiles(double meters) {
        if (Double.isNaN(meters)) {
            return "-";
        }
        // A NaN distance never reaches this line, since String.format would print "NaN".
        return String.format(Locale.getDefault(), "%.1f", meters / METERS_PER_MILE);
    }
}
