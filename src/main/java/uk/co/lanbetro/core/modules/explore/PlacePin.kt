/*
 * A Pin subtype with no extra fields, kept distinct for MapListFilter.includePlacePin.
 */
package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng

class PlacePin(
	identifier: String,
	coordinate: LatLng,
	title: String,
	tags: List<String>
) : Pin(identifier, coordinate, title, tags) {

}
