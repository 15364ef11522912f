/*
 * Two static input checks: one for web URLs, using java.net.URL plus a scheme and host test, and
 * one for e-mail addresses, using Android's EMAIL_ADDRESS pattern.
 */
package com.valrorio.appviewer.utils;

import android.util.Patterns;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Both checks take null and answer false.
 */
public class Validator {
    /**
     * An absolute http or https URL with a host.
     */
    public static boolean isURLValid(String url) {
        if (url == null) {
            return false;
        }
        try {
            URL parsed = new URL(url);
            return (parsed.getProtocol().equals("http") || parsed.getProtocol().equals("https")) && !parsed.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static boolean isEmailValid(String email) {
        // matches() needs the whole string to fit the pattern, so an address with trailing text
        // fails.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
