/*
 * Polyline drawn by the map controller; its width is converted from dp.
 */
package uk.co.lanbetro.core.modules.mapping

import com.google.android.gms.maps.model.LatLng

class NuTrack(
    val color: Int,
    val width: Float,
    val coordinates: List<LatLng>,
    val zIndex: Float,
    val data: Any?
)
