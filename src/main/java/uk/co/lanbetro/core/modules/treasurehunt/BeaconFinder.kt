/*
 * Watches nearby beacons through the shared BeaconManager and tells a callback which listed
 * beacon, if any, is being seen and whether it is near. start registers a range request whose
 * callback passes each ranged list to beaconsFound, which matches it against the constructor's
 * list and reports through beaconFound. stop removes that request and clears the callback, which
 * also makes isStarted false. With an empty beacon list no region is created, so start does
 * nothing.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.Log

import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity

import uk.co.lanbetro.core.modules.beacons.Beacon
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.beacons.BeaconRangeRequest

class BeaconFinder (private val context: Context, private val beacons : List<Beacon>) {

	private val TAG = "BeaconFinder"
	private var rangingRegion: BeaconRegion? = null
	/**
	 * Non-null only between start and stop; isStarted reads it, and beaconFound drops results
	 * while it is null.
	 */
	private var foundBeaconAction: ((uk.co.lanbetro.core.modules.beacons.Beacon?, Boolean) -> Unit)? = null
	private var regionRequest: BeaconRangeRequest? = null

	init {
		if (beacons.isNotEmpty()) {
			Log.d(TAG, "BeaconFinder has ${beacons.size} beacons")
			// Ranges every beacon; beaconsFound picks out the listed ones.
			rangingRegion = BeaconRegion(TAG, null, null, null)
		} else
			Log.d(TAG, "BeaconFinder has no beacons")
	}

	@Suppress("WeakerAccess")
	fun start(foundBeaconAction: (uk.co.lanbetro.core.modules.beacons.Beacon?, Boolean) -> Unit) {
		// An empty beacon list leaves the region null, so start is a no-op and isStarted stays
		// false.
		if (rangingRegion == null) return

		this.foundBeaconAction = foundBeaconAction
		regionRequest = BeaconRangeRequest(rangingRegion!!, true)
		// The callback's second argument is ignored; only the ranged beacon list is used.
		regionRequest!!.requestCallback = { beaconList, _ -> beaconsFound(beaconList) }

		BeaconManager.addRangeRequest(regionRequest!!)
	}

	fun stop() {
		if (regionRequest == null) return

		BeaconManager.removeRangeRequest(regionRequest!!)
		foundBeaconAction = null
	}

	/**
	 * Reports at most one beacon per ranging pass: the first ranged beacon that matches any listed
	 * beacon. A null or empty list, or no match, reports null and false.
	 */
	private fun beaconsFound(beaconList: List<com.estimote.coresdk.recognition.packets.Beacon>?) {
		if (beaconList.isNullOrEmpty()) {
			beaconFound(null, false )
			return
		}

		var foundBeacon = false
		for (itBeacon in beaconList) {
			for (listedBeacon in beacons) {
				if (listedBeacon.isMatch(itBeacon.proximityUUID.toString(), itBeacon.major, itBeacon.minor)) {
					foundBeacon = true
					val proximity = RegionUtils.computeProximity(itBeacon)
					// Only IMMEDIATE or NEAR counts as in range; a matched beacon at any other
					// proximity is reported with false.
					beaconFound(listedBeacon, proximity == Proximity.IMMEDIATE || proximity == Proximity.NEAR)
					break
				}
			}
			// Also leaves the outer loop, so later matches in the same pass are not reported.
			if (foundBeacon) break
		}
		if (!foundBeacon) {
			beaconFound(null, false)
		}
	}

	private fun beaconFound(beacon: uk.co.lanbetro.core.modules.beacons.Beacon?, withinRange: Boolean) {
		foundBeaconAction?.invoke(beacon, withinRange)
	}

	val isStarted: Boolean get() {
		return foundBeaconAction != null
	}

}
