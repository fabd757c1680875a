// Stand-in for the unserved Estimote core SDK (RegionUtils): only the members this app calls.
package com.estimote.coresdk.observation.region

import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon

import kotlin.math.pow

object RegionUtils {

    /**
     * Distance in metres from the log-distance path-loss model (exponent 2):
     * 10 ^ ((measuredPower - rssi) / 20). Under 0.5 m is IMMEDIATE, under 3 m NEAR, farther FAR;
     * an rssi of 0 means no reading, so UNKNOWN.
     */
    @JvmStatic
    fun computeProximity(beacon: Beacon): Proximity {
        if (beacon.rssi == 0) return Proximity.UNKNOWN
        val distance = 10.0.pow((beacon.measuredPower - beacon.rssi) / 20.0)
        return when {
            distance < 0.5 -> Proximity.IMMEDIATE
            distance < 3.0 -> Proximity.NEAR
            else -> Proximity.FAR
        }
    }
}
