// Stand-in for the unserved org.alternativevision GPX parser library: only the members this app calls.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/** A GPX trk: the points of all its trkseg elements, in document order. */
public class Track {
    private final ArrayList<Waypoint> trackPoints = new ArrayList<>();

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }
}
