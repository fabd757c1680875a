/*
 * A place with coordinates, a beacon ID and attached resources; @JvmOverloads lets Java callers
 * omit beaconOrder, which is then null.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusLocation @JvmOverloads internal constructor(
	@KlaxonDate val modified: Date,
	val id: String,
	val title: String,
	val lat: Double,
	val lng: Double,
	val beaconID: String,
	val summary: String,
	val resources: List<MagnusResource>,
	val beaconOrder: String? = null
)
