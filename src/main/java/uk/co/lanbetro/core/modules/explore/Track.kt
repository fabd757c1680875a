/*
 * A track: identifier, colour string, ordered coordinates and tags.
 */
package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng

class Track (
	val identifier: String,
	val color: String,
	val coordinates: List<LatLng>,
	val tags: List<String>)
