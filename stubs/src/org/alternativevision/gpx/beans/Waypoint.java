// Stand-in for the unserved org.alternativevision GPX parser library: only the members this app calls.
package org.alternativevision.gpx.beans;

/** A GPX point (wpt, trkpt or rtept). */
public class Waypoint {
    private Double latitude;
    private Double longitude;
    private String name;
    private String description;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
