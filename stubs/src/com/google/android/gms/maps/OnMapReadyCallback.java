// Stand-in for play-services-maps, whose map needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
