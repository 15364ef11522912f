/*
 * Stand-in for the Meridian SDK's content key (the SDK itself can't be had).
 * An immutable hierarchical id: app, then map, then placemark. Compared by value.
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

public class EditorKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final EditorKey parent;

    private EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public static EditorKey forApp(String appId) {
        return new EditorKey(appId, null);
    }

    public static EditorKey forMap(String mapId, String appId) {
        return new EditorKey(mapId, forApp(appId));
    }

    public static EditorKey forPlacemark(String placemarkId, String mapId, String appId) {
        return new EditorKey(placemarkId, forMap(mapId, appId));
    }

    public String getId() {
        return id;
    }

    /** The enclosing key, or null for an app key. */
    public EditorKey getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EditorKey)) {
            return false;
        }
        EditorKey other = (EditorKey) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (parent == null ? other.parent == null : parent.equals(other.parent));
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (parent == null ? 0 : parent.hashCode());
    }

    @Override
    public String toString() {
        return parent == null ? String.valueOf(id) : parent + "/" + id;
    }
}
