/*
 * Callbacks the map controller sends for pin taps, map taps and custom toolbar actions.
 */
package uk.co.lanbetro.core.modules.mapping

import com.google.android.gms.maps.model.LatLng

interface NuMapControllerListener {
    fun pinTapped(pin: NuPin)
    fun mapTapped(coordinate: LatLng)
    fun handleCustomAction(action: String)
}
