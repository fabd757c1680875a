// Stand-in for the unserved org.alternativevision GPX parser library: only the members this app calls.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/** A parsed GPX document; tracks and routes keep document order. */
public class GPX {
    private final ArrayList<Track> tracks = new ArrayList<>();
    private final ArrayList<Route> routes = new ArrayList<>();

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }
}
