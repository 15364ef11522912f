/*
 * A null-tolerant emptiness check: null and "" are empty, while whitespace such as " " counts as
 * not empty.
 */
package com.valrorio.appviewer.utils;

public class Strings {
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
