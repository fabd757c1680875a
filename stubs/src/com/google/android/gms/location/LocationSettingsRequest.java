// Stand-in for play-services-location, whose fused provider needs the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The requests whose needs the settings check looks at. */
public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
