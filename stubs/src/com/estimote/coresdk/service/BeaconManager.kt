// Stand-in for the unserved Estimote core SDK (BeaconManager): only the members this app calls.
// There is no Bluetooth scanner behind it: it keeps the listeners and the regions asked for, and
// the host reports what the radio hears through beaconsInRange, which enters and exits the
// monitored regions and ranges the ranged ones.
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
    private val monitoredRegions = mutableMapOf<String, BeaconRegion>()
    private val enteredRegionIds = mutableSetOf<String>()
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
        monitoredRegions.clear()
        enteredRegionIds.clear()
        rangedRegions.clear()
    }

    fun startMonitoring(region: BeaconRegion) {
        monitoredRegions[region.identifier] = region
    }

    fun stopMonitoring(regionId: String) {
        monitoredRegions.remove(regionId)
        enteredRegionIds.remove(regionId)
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
         * The host's part: the radio now hears these beacons. A monitored region is entered when
         * one of its beacons is first heard and exited when none is; then a ranging pass reports,
         * for each region being ranged, the beacons in it (a null UUID, major or minor matches any).
         */
        @JvmStatic
        fun beaconsInRange(beacons: List<Beacon>) {
            val manager = latest ?: return
            for (region in manager.monitoredRegions.values.toList()) {
                val heard = beacons.filter { inRegion(region, it) }
                if (heard.isNotEmpty() && manager.enteredRegionIds.add(region.identifier)) {
                    manager.monitoringListener?.onEnteredRegion(region, heard)
                } else if (heard.isEmpty() && manager.enteredRegionIds.remove(region.identifier)) {
                    manager.monitoringListener?.onExitedRegion(region)
                }
            }
            for (region in manager.rangedRegions.toList()) {
                manager.rangingListener?.onBeaconsDiscovered(region, beacons.filter { inRegion(region, it) })
            }
        }

        private fun inRegion(region: BeaconRegion, beacon: Beacon) =
            (region.proximityUUID ?: beacon.proximityUUID) == beacon.proximityUUID
                    && (region.major ?: beacon.major) == beacon.major && (region.minor ?: beacon.minor) == beacon.minor
    }
}
