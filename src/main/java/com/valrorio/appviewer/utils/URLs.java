/*
 * Reads one query parameter from a URL string without parsing the whole URL. The text after the
 * first '?' is cut at '#', split on '&', and each name is compared before the value is decoded.
 */
package com.valrorio.appviewer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URLs {
    /**
     * The decoded value of the query parameter key, or null when the url has no such parameter
     * (or no query at all).
     */
    public static String getValue(String url, String key) {
        // The first '?' marks the start of the query; a URL without one has no parameters.
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        String query = url.substring(start + 1);
        int fragment = query.indexOf('#');
        // Whatever follows '#' is a fragment and must not end up inside the last value.
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' is a name alone, such as the flag in "?flag&b=1".
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(key)) {
                try {
                    // The first matching pair wins. A name with no '=' yields "" rather than null,
                    // and URLDecoder turns %20 and '+' into spaces: for "?b=x+y%21" the key b
                    // gives "x y!". Names are compared as they appear, without decoding.
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported by the platform, so this branch is not expected to
                    // run.
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }
}
