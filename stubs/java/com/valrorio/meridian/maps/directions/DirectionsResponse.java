/*
 * Stand-in for the Meridian SDK's directions answer (routing is a remote service that can't be had).
 */
package com.valrorio.meridian.maps.directions;

import java.util.List;

public class DirectionsResponse {

    private final List<Route> routes;

    DirectionsResponse(List<Route> routes) {
        this.routes = routes;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
