// Stand-in for the unserved Estimote core SDK (BeaconManager): only the members this app calls.
// There is no Bluetooth scanner behind it: it keeps the listeners and the regions asked for, and
// the host reports what the radio hears through beaconsInRange.
package com.estimote.coresdk.service

import android.content.Context

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon

class BeaconManager(private val context: Context) {

    interface BeaconMonitoringListener {
        fun onEnteredRegion(region: BeaconRegion?, beacons: List<Beacon>?)
        fun onExitedRegion(region: BeaconRegion?)
    }

    fun interface BeaconRangingListener {
        fun onBeaconsDiscovered(region: BeaconRegion?, beacons: List<Beacon>?)
    }

    fun interface ServiceReadyCallback {
        fun onServiceReady()
    }

    private var monitoringListener: BeaconMonitoringListener? = null
    private var rangingListener: BeaconRangingListener? = null
    private var connected = false
    private val monitoredRegionIds = mutableSetOf<String>()
    private val rangedRegions = mutableSetOf<BeaconRegion>()

    fun setMonitoringListener(listener: BeaconMonitoringListener?) {
        monitoringListener = listener
    }

    fun setRangingListener(listener: BeaconRangingListener?) {
        rangingListener = listener
    }

    /** The service is always at hand, so the callback runs at once. */
    fun connect(callback: ServiceReadyCallback) {
        connected = true
        callback.onServiceReady()
    }

    fun disconnect() {
        connected = false
        monitoredRegionIds.clear()
        rangedRegions.clear()
    }

    fun startMonitoring(region: BeaconRegion) {
        monitoredRegionIds.add(region.identifier)
    }

    fun stopMonitoring(regionId: String) {
        monitoredRegionIds.remove(regionId)
    }

    fun startRanging(region: BeaconRegion) {
        rangedRegions.add(region)
    }

    fun stopRanging(region: BeaconRegion) {
        rangedRegions.remove(region)
    }

    init {
        latest = this
    }

    companion object {
        private var latest: BeaconManager? = null

        /**
         * The host's part: the radio now hears these beacons. A ranging pass reports, for each
         * region being ranged, the beacons in it (a null UUID, major or minor matches any).
         */
        @JvmStatic
        fun beaconsInRange(beacons: List<Beacon>) {
            val manager = latest ?: return
            for (region in manager.rangedRegions.toList()) {
                manager.rangingListener?.onBeaconsDiscovered(region, beacons.filter {
                    (region.proximityUUID ?: it.proximityUUID) == it.proximityUUID
                            && (region.major ?: it.major) == it.major && (region.minor ?: it.minor) == it.minor
                })
            }
        }
    }
}
