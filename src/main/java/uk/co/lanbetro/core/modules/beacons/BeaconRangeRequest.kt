/*
 * Holds an Estimote beacon region, its ranging mode, its creation time and an optional result
 * callback.
 */
package uk.co.lanbetro.core.modules.beacons

import com.estimote.coresdk.observation.region.beacon.BeaconRegion

import java.util.Date

class BeaconRangeRequest(val region: BeaconRegion, val constantRanging: Boolean) {
    val started: Date = Date()
    var requestCallback:((List<com.estimote.coresdk.recognition.packets.Beacon>, BeaconRegion) -> Unit)? = null
}
