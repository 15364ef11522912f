/*
 * Stand-in for the Meridian SDK's marker transaction (part of the map renderer, which can't be had):
 * markers to add or replace (ADD, UPDATE) or remove (REMOVE) in one step.
 */
package com.valrorio.meridian.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Transaction {

    public enum Type {
        ADD, UPDATE, REMOVE
    }

    private final Type type;
    private final List<Marker> markers;

    private Transaction(Builder builder) {
        type = builder.type;
        markers = Collections.unmodifiableList(new ArrayList<>(builder.markers));
    }

    Type getType() {
        return type;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        private Type type = Type.ADD;
        private final List<Marker> markers = new ArrayList<>();

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        /** The stand-in map doesn't animate. */
        public Builder setAnimationDuration(long animationDuration) {
            return this;
        }

        public Builder addMarkers(Collection<? extends Marker> markers) {
            this.markers.addAll(markers);
            return this;
        }

        public Builder addMarker(Marker marker) {
            markers.add(marker);
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
