// Stand-in for play-services-maps, whose map needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((map, c) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((map, c) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((map, c) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate((map, c) -> camera);
    }

    /** Fits the bounds inside the map view, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((map, c) -> fit(bounds, map.viewWidth(), map.viewHeight(), padding, map.density()));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((map, c) -> fit(bounds, width, height, padding, map.density()));
    }

    /**
     * Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each level. The zoom is
     * the highest at which both spans fit; the camera faces north with no tilt.
     */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double spanX = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360.0 + 360.0) % 360.0 / 360.0;
        double spanY = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
        double world = 256.0 * density;
        double zoomX = log2(Math.max(1, width - 2 * padding) / world / spanX);
        double zoomY = log2(Math.max(1, height - 2 * padding) / world / spanY);
        return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY), 0f, 0f);
    }

    /** 0 at the top of the world map, 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
