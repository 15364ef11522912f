package com.valrorio.appviewer.requests.cache;

// Held by MeridianApplication for the app's own data; nothing reads from it yet.
public class GenericCache {
}
