// Stand-in for play-services-location, whose fused provider needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** With no Play services host there are no location settings to resolve: the check passes. */
public class SettingsClient {
    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
