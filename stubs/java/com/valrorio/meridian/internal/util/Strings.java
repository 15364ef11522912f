/*
 * Stand-in for the Meridian SDK's string helpers (the SDK itself can't be had).
 */
package com.valrorio.meridian.internal.util;

public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
