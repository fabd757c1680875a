// Stand-in for the unserved Estimote core SDK (Beacon packet): only the members this app calls.
package com.estimote.coresdk.recognition.packets

import java.util.UUID

/** measuredPower is the calibrated RSSI at 1 m; rssi is the signal strength received, both in dBm. */
data class Beacon(
    val proximityUUID: UUID,
    val major: Int,
    val minor: Int,
    val measuredPower: Int,
    val rssi: Int
)
