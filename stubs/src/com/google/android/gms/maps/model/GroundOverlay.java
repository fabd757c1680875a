// Stand-in for play-services-maps, whose map needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

/** An image laid over the map within its bounds. */
public final class GroundOverlay {
    private final GroundOverlayOptions options;
    private boolean visible = true;

    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
    }

    public LatLngBounds getBounds() {
        return options.bounds;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
