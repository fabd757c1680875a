// Stand-in for the unserved Estimote core SDK (BeaconRegion): only the members this app calls.
package com.estimote.coresdk.observation.region.beacon

import java.util.UUID

/** A null UUID, major or minor matches any value. Equal when all four fields are equal. */
data class BeaconRegion(
    val identifier: String,
    val proximityUUID: UUID?,
    val major: Int?,
    val minor: Int?
)
