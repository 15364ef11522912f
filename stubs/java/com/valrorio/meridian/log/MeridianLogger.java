/*
 * Stand-in for the Meridian SDK's logger (the SDK itself can't be had): android.util.Log with a tag.
 */
package com.valrorio.meridian.log;

import android.util.Log;

import java.util.IllegalFormatException;

public class MeridianLogger {

    private final String tag;

    private MeridianLogger(String tag) {
        this.tag = tag;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag);
    }

    public void e(String format, Object... args) {
        String message;
        try {
            message = args.length == 0 ? format : String.format(format, args);
        } catch (IllegalFormatException e) {
            message = format;
        }
        Log.e(tag, message);
    }

    public void e(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
