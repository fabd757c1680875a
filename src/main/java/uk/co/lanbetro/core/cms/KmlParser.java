/*
 * Reads a KML file with a pull parser into two lists. Placemarks with a Point become named
 * waypoints, and every coordinate tuple inside a LineString becomes one entry in a flat list of
 * track points. Parsing uses nested loops that share one parser cursor. parseKml scans for
 * Placemark start tags, parsePlacemark consumes up to the matching end tag, and the Point and
 * LineString helpers stop on their own end tags. The outer loop's next() then moves past each
 * closing tag. Lists are never cleared, so results from repeated readFile calls accumulate.
 */
package uk.co.lanbetro.core.cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.alternativevision.gpx.beans.Waypoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KmlParser {
    /**
     * Created fresh by each readFile call and used as the shared cursor by every parse method.
     */
    private XmlPullParser mParser;
    private List<Waypoint> mWaypoints = new ArrayList<Waypoint>();
    private List<Waypoint> mTrackPoints = new ArrayList<Waypoint>();
    /**
     * The waypoint for the placemark currently being parsed. The Point helper writes its
     * coordinates into it.
     */
    private Waypoint mCurrentWaypoint;

    private static final String PLACEMARK = "Placemark";

    /**
     * KML tuples are "longitude,latitude[,altitude]", so longitude is part 0 and latitude part 1.
     */
    private static final int LATITUDE_INDEX = 1;
    private static final int LONGITUDE_INDEX = 0;

    public void readFile(File kmlFile) {
        try {
            // Open, XML and I/O failures are printed and swallowed, and the lists keep whatever
            // was added before the failure. A NumberFormatException from a bad coordinate is not
            // caught and reaches the caller.
            FileInputStream input = new FileInputStream(kmlFile);

            try {
                mParser = createXmlParser(input);
                parseKml();
            } finally {
                // Runs even when parsing throws, so the stream is always closed.
                input.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void parseKml() throws XmlPullParserException, IOException {
        int eventType = mParser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && mParser.getName().equals(PLACEMARK)) {
                mCurrentWaypoint = new Waypoint();
                boolean isTrackpoint = parsePlacemark();
                // A LineString placemark is not added here, so its name and description are
                // discarded and only its points are kept.
                if (!isTrackpoint) {
                    mWaypoints.add(mCurrentWaypoint);
                }
            }
            eventType = mParser.next();
        }
    }

    // Returns true if placemark contained a linestring (is a trackpoint)
    private boolean parsePlacemark() throws XmlPullParserException, IOException {
        int eventType = mParser.getEventType();
        boolean isTrackpoint = false;

        // Starts on the Placemark start tag itself, which matches none of the branches, and stops
        // on the closing Placemark tag.
        while (!(eventType == XmlPullParser.END_TAG && mParser.getName().equals(PLACEMARK))) {

            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mParser.getName();
                if (tagName.equals("name")) {
                    // nextText leaves the cursor on the end tag of name, so the loop's next()
                    // moves past it.
                    mCurrentWaypoint.setName(mParser.nextText());
                } else if (tagName.equals("description")) {
                    mCurrentWaypoint.setDescription(mParser.nextText());
                } else if (tagName.equals("Point")) {
                    parseWaypointPoint();
                } else if (tagName.equals("LineString")) {
                    parseTrackpointLineString();
                    isTrackpoint = true;
                }
            }

            eventType = mParser.next();
        }

        return isTrackpoint;
    }

    private void parseTrackpointLineString() throws XmlPullParserException, IOException {
        int eventType = mParser.getEventType();

        while (!(eventType == XmlPullParser.END_TAG && mParser.getName().equals("LineString"))) {
            if (eventType == XmlPullParser.START_TAG && mParser.getName().equals("coordinates")){
                unpackTrack(mParser.nextText());
            }
            eventType = mParser.next();
        }
    }

    private void parseWaypointPoint() throws XmlPullParserException, IOException{
        int eventType = mParser.getEventType();

        while (!(eventType == XmlPullParser.END_TAG && mParser.getName().equals("Point"))) {
            if (eventType == XmlPullParser.START_TAG && mParser.getName().equals("coordinates")) {
                // Example: "-1.5,52.1,0" sets latitude 52.1 and longitude -1.5; the altitude is
                // ignored.
                setWaypointLatLng(mParser.nextText(), mCurrentWaypoint);
            }
            eventType = mParser.next();
        }
    }

    private void setWaypointLatLng(String coords, Waypoint waypoint) {
        String[] latLng = coords.split(",");
        Double latitude = Double.parseDouble(latLng[LATITUDE_INDEX]);
        Double longitude = Double.parseDouble(latLng[LONGITUDE_INDEX]);
        waypoint.setLatitude(latitude);
        waypoint.setLongitude(longitude);
    }

    private void unpackTrack(String track) {
        // Lat, Long, Alt data is in following format: "longitude,latitude,altitude"
        // Split track string into chunks, split chunks into strings and save as coordinate
        String[] split = track.split("\\s|\n");

        for (String s : split) {

            String stringTrimmed = s.trim();
            if (stringTrimmed.equals("")) {
                continue;
            }

            String[] lalo = stringTrimmed.split(",");
            // Tuples with fewer than two parts are skipped. Example: "-1.5,52.1,0 -1.6,52.2,0"
            // yields two track points.
            if (lalo.length < 2) {
                continue;
            }

            Double latitude = Double.parseDouble(lalo[LATITUDE_INDEX]);
            Double longitude = Double.parseDouble(lalo[LONGITUDE_INDEX]);

            Waypoint wpt = new Waypoint();
            wpt.setLatitude(latitude);
            wpt.setLongitude(longitude);

            mTrackPoints.add(wpt);
        }
    }

    private static XmlPullParser createXmlParser(InputStream stream) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns the local name without a prefix, so the plain tag
        // comparisons still match.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the parser work out the encoding from the stream.
        parser.setInput(stream, null);
        return parser;
    }

    public List<Waypoint> getTrackpoints() {
        // Returns the internal list itself, and later readFile calls keep appending to it.
        return mTrackPoints;
    }

    public List<Waypoint> getWaypoints() {
        return mWaypoints;
    }
}
