/*
 * Marker drawn by the map controller, which stores the pin as its marker's tag to report taps.
 */
package uk.co.lanbetro.core.modules.mapping

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng

class NuPin(
    val coordinate: LatLng,
    val image: BitmapDescriptor,
    val anchor: Pair<Float, Float>,
    val zIndex: Float,
    val label: String,
    val tag: String,
    val data: Any
)
