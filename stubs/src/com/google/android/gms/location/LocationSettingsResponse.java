// Stand-in for play-services-location, whose fused provider needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.location;

/** A passed settings check. */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
