// Stand-in for the unserved org.alternativevision GPX parser library: only the members this app calls.
package org.alternativevision.gpx;

import android.util.Xml;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads GPX 1.0/1.1 tracks (trk/trkseg/trkpt) and routes (rte/rtept), with each point's lat, lon,
 * name and desc. Stand-alone wpt points are not kept: the app reads none.
 */
public class GPXParser {

    public GPX parseGPX(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        GPX gpx = new GPX();
        Track track = null;
        Route route = null;
        Waypoint point = null;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("trk".equals(tag)) {
                    track = new Track();
                    gpx.getTracks().add(track);
                } else if ("rte".equals(tag)) {
                    route = new Route();
                    gpx.getRoutes().add(route);
                } else if (("trkpt".equals(tag) && track != null) || ("rtept".equals(tag) && route != null)) {
                    point = new Waypoint();
                    point.setLatitude(parseDouble(parser.getAttributeValue(null, "lat")));
                    point.setLongitude(parseDouble(parser.getAttributeValue(null, "lon")));
                    if ("trkpt".equals(tag)) {
                        track.getTrackPoints().add(point);
                    } else {
                        route.getRoutePoints().add(point);
                    }
                } else if (point != null && "name".equals(tag)) {
                    point.setName(parser.nextText().trim());
                } else if (point != null && "desc".equals(tag)) {
                    point.setDescription(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("trk".equals(tag)) {
                    track = null;
                } else if ("rte".equals(tag)) {
                    route = null;
                } else if ("trkpt".equals(tag) || "rtept".equals(tag)) {
                    point = null;
                }
            }
        }
        return gpx;
    }

    private static Double parseDouble(String value) {
        return value == null ? null : Double.valueOf(value.trim());
    }
}
