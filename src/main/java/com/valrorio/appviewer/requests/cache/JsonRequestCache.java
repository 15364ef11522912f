package com.valrorio.appviewer.requests.cache;

// Held by MeridianApplication for the requests; nothing reads from it yet.
public class JsonRequestCache {
}
