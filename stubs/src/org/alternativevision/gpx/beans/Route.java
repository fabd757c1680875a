// Stand-in for the unserved org.alternativevision GPX parser library: only the members this app calls.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/** A GPX rte: its rtept points, in document order. */
public class Route {
    private final ArrayList<Waypoint> routePoints = new ArrayList<>();

    public ArrayList<Waypoint> getRoutePoints() {
        return routePoints;
    }
}
