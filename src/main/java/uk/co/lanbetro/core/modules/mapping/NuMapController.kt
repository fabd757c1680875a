/*
 * Drives a Google map that a support map fragment supplies asynchronously. It draws the `pins` as
 * markers and the `tracks` as polylines, and it switches between street, satellite and
 * offline-tile layers. While the offline layer is selected, it watches the zoom on every camera
 * move and falls back to the normal map at the offline maximum. Camera fits requested before the
 * map has loaded are stored and replayed from the map-loaded callback. Each completed fit creates
 * a fresh rotation helper, which the toolbar callbacks then query and toggle. Taps and custom
 * actions go to the listener. Until the map arrives, most calls do nothing.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.theme.Theme
import kotlin.math.abs

class NuMapController(
    context: Context,
    mapFragment: SupportMapFragment,
    private val listener: NuMapControllerListener
) : MapRotationListener, MapToolbarListener {

    /**
     * Later toasts and tile display use this application context, not the caller's context.
     */
    private val context = context.applicationContext
    private val theme = Theme.getInstance()
    /**
     * Null until `getMapAsync` delivers the map; methods that use it return early or do nothing
     * while it is null.
     */
    private var map: GoogleMap? = null
    private var mapStyle: NuMapStyle? = null
    private val offlineTiles: OfflineTiles = OfflineTiles()
    /**
     * All four zoom limits are read from the theme in `setupMap`, before the map is requested.
     */
    private var minZoom: Float? = null
    private var maxZoom: Float? = null
    private var minOfflineZoom: Float? = null
    private var maxOfflineZoom: Float? = null
    /**
     * Padding of the latest fit request, reused by a pending replay and by `resetMapZoom`.
     */
    private var lastAnimatePadding: Int? = null
    /**
     * Set only while a fit waits for the map to load; `doPendingAnimateMap` replays it from the
     * map-loaded callback.
     */
    private var pendingCoordinates: List<LatLng>? = null
    private var isMapLoaded: Boolean = false
    /**
     * Null until the first camera fit completes, so until then the toolbar queries return false
     * and the setters do nothing.
     */
    private var rotationHelper: MapRotationHelper? = null

    /**
     * Assigning `pins` or `tracks` does not redraw the map; call `reload` afterwards.
     */
    var pins: List<NuPin> = emptyList()
    var tracks: List<NuTrack> = emptyList()

    init {
        setupMap(mapFragment)
    }

    fun onResume() {
        rotationHelper?.startUpdating()
    }

    fun onPause() {
        rotationHelper?.stopUpdating()
    }

    /**
     * Clears every marker, polyline and overlay, then redraws from `pins` and `tracks`.
     */
    fun reload() {
        val map = map ?: return

        map.clear()
        // `map.clear()` also removes the tile overlay, so the tile helper is told that here;
        // re-applying the style below shows the tiles again if offline is selected.
        offlineTiles.tilesRemoved()

        updatePins()
        updateTracks()
        mapStyle?.let { setMapStyle(it, context) }

        // Only pins whose `data` is a `PageBundle` are passed to the rotation helper; other pins
        // are skipped.
        rotationHelper?.usePlacesToTrack(pins.mapNotNull { it.data as? PageBundle }, null)
    }

    fun animateMapToCoordinate(coordinate: LatLng) {
        map?.animateCamera(CameraUpdateFactory.newLatLng(coordinate))
    }

    fun animateMapToShowCoordinates(coordinates: List<LatLng>, padding: Int, animate: Boolean) {
        lastAnimatePadding = padding

        val map = map
        if (map == null || !isMapLoaded) {
            // The map must be loaded before the camera can be moved; keep the coordinates for later
            pendingCoordinates = coordinates
            return
        }

        // Cleared before fitting, so a later map-loaded callback does not replay this request.
        pendingCoordinates = null

        // An empty list moves nothing and creates no rotation helper.
        val update = cameraUpdateForCoordinates(coordinates, padding) ?: return

        // Replaces any rotation helper with one bound to the current map. The old one is stopped
        // first, so two helpers never update at once.
        val onFinishCallback: () -> Boolean? = {
            this.map?.let {
                rotationHelper?.stopUpdating()
                rotationHelper = MapRotationHelper(it, context, this)
                rotationHelper?.startUpdating()
            }
        }

        if (animate) {
            this.map?.animateCamera(update, object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    onFinishCallback()
                }

                // A cancelled animation creates no new helper, so any earlier helper keeps
                // running.
                override fun onCancel() {
                }
            })
        } else {
            this.map?.moveCamera(update)
            onFinishCallback()
        }
    }

    private fun cameraUpdateForCoordinates(
        coordinates: List<LatLng>,
        padding: Int
    ): CameraUpdate? {
        // `LatLngBounds.Builder.build()` needs at least one included point, so an empty list
        // returns null here.
        if (coordinates.isEmpty()) return null

        val boundsBuilder = LatLngBounds.builder()
        for (coordinate in coordinates) {
            boundsBuilder.include(coordinate)
        }
        return CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding)
    }

    /**
     * `context` is used only to show offline tiles; when it is null, the application context is
     * used instead.
     */
    private fun setMapStyle(style: NuMapStyle, context: Context?) {
        mapStyle = style

        val map = map
        map?.mapType = when (style) {
            NuMapStyle.NONE, NuMapStyle.OFFLINE_TILES -> GoogleMap.MAP_TYPE_NONE
            NuMapStyle.SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
            NuMapStyle.STREETS, NuMapStyle.OFFLINE_TILES_STREETS -> GoogleMap.MAP_TYPE_NORMAL
        }

        // Only `OFFLINE_TILES` shows the overlay; `OFFLINE_TILES_STREETS` gets the normal map type
        // and hidden tiles. With no map yet, the style is still stored, so `reload` applies it
        // later.
        if (style == NuMapStyle.OFFLINE_TILES) {
            val map = map ?: return
            offlineTiles.showTiles(context ?: this.context, map)
            map.mapType = GoogleMap.MAP_TYPE_NONE
        } else {
            offlineTiles.hideTiles()
        }

        // With the offline style, this can immediately swap in the normal map if the current zoom
        // already reaches the offline maximum.
        updateZoom()
    }

    /**
     * Does nothing if either limit is null or the map is not ready.
     */
    fun setZoom(minZoom: Float?, maxZoom: Float?) {
        minZoom ?: return
        maxZoom ?: return

        this.map?.let {
            it.setMinZoomPreference(minZoom)
            it.setMaxZoomPreference(maxZoom)
        }
    }

    /**
     * Runs on every camera move and after each style change. It needs `minZoom`, `maxZoom` and
     * `maxOfflineZoom`. If `minOfflineZoom` is null, the `setZoom` in the restore branch does
     * nothing.
     */
    fun updateZoom() {
        val minZoom = minZoom ?: return
        val maxZoom = maxZoom ?: return
        val maxOfflineZoom = maxOfflineZoom ?: return

        val map = map ?: return

        val currentZoom = map.cameraPosition.zoom
        if (mapStyle == NuMapStyle.OFFLINE_TILES) {
            // With an offline maximum of 16, a zoom of 15.995 counts as at the limit (difference
            // 0.005 ≤ 0.01). The map type check stops the switch and the toast from repeating on
            // every camera move.
            if ((abs(currentZoom - maxOfflineZoom) <= 0.01 || currentZoom > maxOfflineZoom) &&
                map.mapType != GoogleMap.MAP_TYPE_NORMAL
            ) {
                // Beyond the offline tiles' zoom range: fall back to the normal map
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                offlineTiles.hideTiles()
                setZoom(minZoom, maxZoom)
                Toast.makeText(
                    context, Localiser.stringForIdentifier("MapOfflineNotAvailable")!!,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Zooming back below the offline max restores the tiles and clamps zoom to
                // the offline range.
                if (map.mapType == GoogleMap.MAP_TYPE_NORMAL && maxOfflineZoom - currentZoom > 0.01) {
                    map.mapType = GoogleMap.MAP_TYPE_NONE
                    offlineTiles.showTiles(context, map)
                    setZoom(minOfflineZoom, maxOfflineZoom)
                }
            }
        } else {
            // Other styles get the general zoom range on each camera move.
            setZoom(minZoom, maxZoom)
        }
    }

    /**
     * `animateMapToShowCoordinates` sets the padding and pending coordinates together, so a stored
     * fit always has both.
     */
    private fun doPendingAnimateMap(animate: Boolean) {
        val lastAnimatePadding = lastAnimatePadding
        val pendingCoordinates = pendingCoordinates
        if (lastAnimatePadding != null && pendingCoordinates != null) {
            animateMapToShowCoordinates(pendingCoordinates, lastAnimatePadding, animate)
        } else {
            this.pendingCoordinates = null
        }
    }

    private fun updatePins() {
        for (pin in pins) {
            val markerOpts = MarkerOptions()
                .position(pin.coordinate)
                .zIndex(pin.zIndex)
                .snippet(pin.tag)
                .title(pin.label)
                .icon(pin.image)
                .anchor(pin.anchor.first, pin.anchor.second)

            // The pin is stored as the marker's tag; the marker-click listener reads it back to
            // report which pin was tapped.
            map?.addMarker(markerOpts)?.tag = pin
        }
    }

    private fun updateTracks() {
        // Tracks with no coordinates are skipped.
        for (track in tracks.filter { it.coordinates.isNotEmpty() }) {
            val polylineOpts = PolylineOptions()
            polylineOpts.zIndex(track.zIndex)
            for (coordinate in track.coordinates) {
                polylineOpts.add(coordinate)
            }
            // `track.width` is treated as dp and truncated before conversion, so 2.5 becomes 2 dp.
            polylineOpts.width(
                Theme.getInstance().dpToPixels(
                    context,
                    track.width.toInt()
                ).toFloat()
            )
            polylineOpts.color(track.color)
            // Geodesic segments follow great-circle paths, not straight lines on the map
            // projection.
            polylineOpts.geodesic(true)
            map?.addPolyline(polylineOpts)
        }
    }

    private fun setupMap(mapFragment: SupportMapFragment) {

        minZoom = theme.getFloat("modules.map.zoom_min")
        maxZoom = theme.getFloat("modules.map.zoom_max")

        // The offline zoom limits default to the general ones when the theme lacks their keys.
        minOfflineZoom = if (theme.has("modules.map.zoom_offline_min")) {
            theme.getFloat("modules.map.zoom_offline_min")
        } else {
            minZoom
        }
        maxOfflineZoom = if (theme.has("modules.map.zoom_offline_max")) {
            theme.getFloat("modules.map.zoom_offline_max")
        } else {
            maxZoom
        }

        mapFragment.getMapAsync({ googleMap ->
            map = googleMap

            googleMap.uiSettings.isMyLocationButtonEnabled = false

            googleMap.setOnMarkerClickListener { marker ->
                val pin = marker.tag as? NuPin
                if (pin != null) {
                    listener.pinTapped(pin)
                    // Returning true consumes the click, so the default info window and camera
                    // move are suppressed. Markers without a `NuPin` tag get the default
                    // behaviour.
                    true
                } else false
            }

            googleMap.setOnMapClickListener {
                listener.mapTapped(it)
            }

            googleMap.setOnCameraMoveListener {
                updateZoom()
            }

            // Once loaded, the stored fit is replayed without animation.
            googleMap.setOnMapLoadedCallback {
                isMapLoaded = true
                doPendingAnimateMap(false)
            }

            // Requires location permission to have been granted before this point.
            googleMap.isMyLocationEnabled = true

            // The order matters: style, then zoom limits, then `reload` draws the overlays and
            // re-applies the stored style.
            setDefaultMapStyle()
            setZoom(minZoom, maxZoom)
            reload()
        })
    }

    fun setDefaultMapStyle() {
        // Only the theme's first map type is read. Values other than these two leave `mapStyle`
        // null, which `currentMapStyle` reports as `STREET`.
        when (theme.getList("modules.map.map_types", String::class.java)?.get(0)) {
            "offline_tiles" -> setMapStyle(NuMapStyle.OFFLINE_TILES, null)
            "satellite" -> setMapStyle(NuMapStyle.SATELLITE, null)
        }
    }

    override fun currentMapStyle(): MapLayerStyle {
        // Visible tiles are checked first. `OFFLINE_TILES` reports `OFFLINE` even after
        // `updateZoom` has swapped in the normal map.
        if (offlineTiles.isVisible) return MapLayerStyle.OFFLINE

        when (mapStyle) {
            NuMapStyle.SATELLITE -> return MapLayerStyle.SATELLITE
            NuMapStyle.OFFLINE_TILES -> return MapLayerStyle.OFFLINE
            NuMapStyle.OFFLINE_TILES_STREETS -> return MapLayerStyle.OFFLINE_STREET
            else -> return MapLayerStyle.STREET
        }
    }

    override fun mapStyleChanged(style: MapLayerStyle, callerContext: Context?) {
        when (style) {
            MapLayerStyle.STREET -> setMapStyle(NuMapStyle.STREETS, callerContext)
            MapLayerStyle.SATELLITE -> setMapStyle(NuMapStyle.SATELLITE, callerContext)
            MapLayerStyle.OFFLINE -> setMapStyle(NuMapStyle.OFFLINE_TILES, callerContext)
            // `OFFLINE_STREET` selects `OFFLINE_TILES`, so `currentMapStyle` then reports
            // `OFFLINE`.
            MapLayerStyle.OFFLINE_STREET -> setMapStyle(NuMapStyle.OFFLINE_TILES, callerContext)
        }
    }

    override fun rotationDisabledAsUserTooFarAway() {
    }

    override fun setAutoCentering(enabled: Boolean) {
        rotationHelper?.setCenteringEnabled(enabled)
    }

    override fun setAutoRotation(enabled: Boolean) {
        rotationHelper?.setRotationEnabled(enabled)
    }

    /**
     * Refits the camera to all pin coordinates (not tracks) with the last padding, animated. Does
     * nothing until a fit has been requested.
     */
    override fun resetMapZoom() {
        lastAnimatePadding?.let {
            animateMapToShowCoordinates(
                pins.map { pin -> pin.coordinate },
                it,
                true
            )
        }
    }

    override fun isAutoCenteringEnabled(): Boolean =
        rotationHelper?.isAutoCenteringEnabled ?: false

    /**
     * Reports unavailable only when a helper exists and says the location is not near enough; with
     * no helper it returns false.
     */
    override fun isAutoCenteringUnavailable(): Boolean =
        rotationHelper?.isLocationNearEnoughToKnownLocation()?.not() ?: false

    override fun isAutoRotationEnabled(): Boolean =
        rotationHelper?.isAutoRotationEnabled ?: false

    override fun toolbarShowFilter() {
        // Not supported
    }

    override fun requestAutoCenteringDisabled() {
        rotationHelper?.setCenteringEnabled(false)
    }

    override fun handleCustomAction(actionName: String) {
        listener.handleCustomAction(actionName)
    }
}
