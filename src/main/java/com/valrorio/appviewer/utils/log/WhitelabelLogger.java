/*
 * A thin wrapper over android.util.Log. forTag makes a logger with a fixed tag, and andFeature
 * sets a "[FEATURE] " prefix on that same instance. Debug output is controlled by one static flag
 * that init sets from the app's debuggable flag, while error and wtf lines are always written.
 * Messages with arguments go through String.format, and those without are written as they are.
 */
package com.valrorio.appviewer.utils.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * android.util.Log with a fixed tag and an optional feature prefix. Debug lines are written only
 * for a debuggable build once init has run. The (String, Throwable) forms take the message as is,
 * since it may hold raw data with '%' in it.
 */
public class WhitelabelLogger {
    public enum Feature {
        UI, MAPS
    }

    /**
     * Starts true, so d() writes output until init runs and replaces this with the debuggable
     * flag.
     */
    private static boolean debugEnabled = true;

    private final String tag;
    private String prefix = "";

    private WhitelabelLogger(String tag) {
        this.tag = tag;
    }

    public static void init(Context context) {
        // One static flag governs every logger instance, including loggers made before init ran.
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static WhitelabelLogger forTag(String tag) {
        return new WhitelabelLogger(tag);
    }

    public WhitelabelLogger andFeature(Feature feature) {
        // This changes this instance and replaces any earlier prefix: andFeature(Feature.MAPS)
        // gives "[MAPS] " before every later line of this logger.
        this.prefix = "[" + feature + "] ";
        return this;
    }

    public void d(String format, Object... args) {
        // The check comes first, so no formatting cost is paid when debug output is off.
        if (debugEnabled) Log.d(tag, prefix + format(format, args));
    }

    public void d(String message, Throwable t) {
        if (debugEnabled) Log.d(tag, prefix + message, t);
    }

    public void e(String format, Object... args) {
        Log.e(tag, prefix + format(format, args));
    }

    public void e(String message, Throwable t) {
        Log.e(tag, prefix + message, t);
    }

    public void wtf(String format, Object... args) {
        Log.wtf(tag, prefix + format(format, args));
    }

    public void wtf(String message, Throwable t) {
        Log.wtf(tag, prefix + message, t);
    }

    /**
     * With no arguments the text is taken as is.
     */
    private static String format(String format, Object... args) {
        // With no arguments, text such as "100%" is logged as it is. With arguments, a stray '%'
        // makes String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
