// Stand-in for play-services-location, whose fused provider needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
