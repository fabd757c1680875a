// Stand-in for play-services-maps, whose map needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker or ground overlay: a drawable resource, a bitmap or an asset name. */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;
    final String assetName;

    BitmapDescriptor(int resourceId, Bitmap bitmap, String assetName) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.assetName = assetName;
    }
}
