/*
 * Shows a trail on a Google map, with place pins, waypoint pins and track lines drawn from the
 * shared view model's data source. Layout setup starts the asynchronous map load. When the map is
 * ready, onMapReady configures it, draws the objects and frames the waypoints. Each resume and
 * each trail-update broadcast rebuilds every drawn object. The user can pick a layer set from the
 * style: normal, satellite, or offline MBTiles tiles that are copied from assets into storage on
 * first use. map, mapLayerDescriptor and the offline overlay and provider fields hold the state
 * that these paths share.
 */
package uk.co.lanbetro.core.modules.explore

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.activityViewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cocoahero.android.gmaps.addons.mapbox.MapBoxOfflineTileProvider
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.OfflineMapManager
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.mapping.CanvasTileProvider
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader
import uk.co.lanbetro.core.utils.ColorUtils

class ExploreMapFragment : BaseFragment(), OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Null until onMapReady runs, so every method that reaches the map does nothing before then.
     */
    private var map: GoogleMap? = null
    /**
     * Shared with the activity, so other fragments that use the same ExploreViewModel see the same
     * data source and showInfo calls.
     */
    private val viewModel: ExploreViewModel by activityViewModels()
    private val mapStyle = MapStyle.fromTheme(Theme.getInstance())
    private val theme = Theme.getInstance()
    /**
     * The layer set the user last chose from the dialog. It stays null until then, so
     * loadMapObjects adds offline tiles again only after the user has picked an offline set.
     */
    private var mapLayerDescriptor: MapLayerDescriptor? = null
    private lateinit var offlineMapManager: OfflineMapManager
    /**
     * The overlay currently on the map. It is set to null when the map is cleared, so
     * addOfflineTiles builds a new one instead of only showing the old one.
     */
    private var offlineTileOverlay: TileOverlay? = null
    /**
     * Kept so the previous provider can be closed when a new one replaces it.
     */
    private var offlineTileProvider: MapBoxOfflineTileProvider? = null

    override fun getContentLayout(): Int = R.layout.fragment_explore_map

    /**
     * getMapAsync returns at once; the map arrives later in onMapReady. The buttons can be pressed
     * before that, and their handlers then find map null and do nothing.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) return

        val context = contentView.context
        offlineMapManager = OfflineMapManager(context)

        val mapFragment = childFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment
        mapFragment.getMapAsync(this)

        val changeMapTypeButton = contentView.findViewById<ImageButton>(R.id.btn_change_map_type)
        changeMapTypeButton.setOnClickListener { changeMapType() }

        val showEntireTrailButton =
            contentView.findViewById<ImageButton>(R.id.btn_show_entire_trail)
        showEntireTrailButton.setOnClickListener { resetToShowTrail() }

        val moveToMyLocationButton =
            contentView.findViewById<ImageButton>(R.id.btn_move_map_to_my_location)
        moveToMyLocationButton.setOnClickListener { moveToUserLocation() }

        for (button in listOf(changeMapTypeButton, moveToMyLocationButton, showEntireTrailButton)) {
            theme.applyTintToImageButton("general.ui_button_primary_normal_color", button)
        }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing on the first resume, because the map is not ready yet. On later resumes it
        // redraws the pins and tracks, which may have changed while the fragment was paused.
        loadMapObjects()

        // Listen for any trail updates to update the map
        context?.let { context ->
            LocalBroadcastManager.getInstance(context).registerReceiver(
                trailUpdatedReceiver,
                IntentFilter(TrailCompletionManager.TRAIL_UPDATED_BROADCAST)
            )
        }
    }

    override fun onPause() {
        super.onPause()

        context?.let { context ->
            LocalBroadcastManager.getInstance(context).unregisterReceiver(trailUpdatedReceiver)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.map = googleMap
        // Setup must come before loading the objects, because setupMap registers the click
        // listeners that read the marker tags set during loading.
        googleMap?.let {
            setupMap(googleMap)
            loadMapObjects()
            initialZoom(googleMap)
        }
    }

    private fun loadMapObjects() {
        map?.let { map ->
            map.clear()

            // Add pins and track to the map
            updatePins(map)
            updateTrack(map)
            mapLayerDescriptor?.let { mapLayerDescriptor ->
                val layers = mapLayerDescriptor.layers
                if (layers.contains(MapLayer.OFFLINE)) {
                    // Drops the reference to the overlay that clear() removed, so addOfflineTiles
                    // builds a new overlay instead of setting visibility on the removed one.
                    offlineTileOverlay = null
                    addOfflineTiles()
                }
            }
        }
    }

    private fun changeMapType() {
        val context = context ?: return
        // Pairs each layer set with its localised title and drops any offline set when no offline
        // map covers the visible coordinates. For example, with three style sets and no matching
        // offline map, the dialog lists two entries.
        val mapTypes = mapStyle.layers.mapNotNull { mapLayerDescriptor ->
            if (mapLayerDescriptor.layers.contains(MapLayer.OFFLINE)) {
                // Only shows offline tiles if one exists
                val coordinates = viewModel.dataSource.value?.visibleCoordinates(true) ?: emptyList()
                offlineMapManager.nameOfBestOfflineMap(coordinates)?.let {
                    mapLayerDescriptor to Localiser.stringForIdentifier(mapLayerDescriptor.title)
                }
            } else {
                mapLayerDescriptor to Localiser.stringForIdentifier(mapLayerDescriptor.title)
            }
        }
        AlertDialog.Builder(context)
            .setItems(mapTypes.map { it.second }.toTypedArray()) { _, index ->
                mapTypes.getOrNull(index)?.first?.let { mapLayerDescriptor ->
                    changeVisibleMapLayers(mapLayerDescriptor)
                }
            }.show()
    }

    private fun changeVisibleMapLayers(mapLayerDescriptor: MapLayerDescriptor) {
        // Stored first so that a later loadMapObjects call knows whether to add the offline tiles
        // again.
        this.mapLayerDescriptor = mapLayerDescriptor

        // Layers are applied in list order, so the map type set by a later layer replaces the one
        // set by an earlier layer.
        for (mapLayer in mapLayerDescriptor.layers) {
            when (mapLayer) {
                MapLayer.NORMAL -> {
                    map?.mapType = GoogleMap.MAP_TYPE_NORMAL
                    removeOfflineTiles()
                }
                MapLayer.SATELLITE -> {
                    map?.mapType = GoogleMap.MAP_TYPE_SATELLITE
                    removeOfflineTiles()
                }
                MapLayer.OFFLINE -> {
                    // MAP_TYPE_NONE hides the base map, so only the offline tiles are drawn.
                    map?.mapType = GoogleMap.MAP_TYPE_NONE
                    addOfflineTiles()
                }
                else -> {
                }
            }
        }
    }

    private fun moveToUserLocation() {
        // Nothing happens if the map is not ready or getLastLocation gives no location.
        map?.let { map ->
            getLastLocation()?.let { lastLocation ->
                map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lastLocation.latitude, lastLocation.longitude)))
            }
        }
    }

    private fun resetToShowTrail() {
        map?.let { map ->
            initialZoom(map)
        }
    }

    private fun setupMap(map: GoogleMap) {
        val context = context ?: return
        // Show the current location
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            map.isMyLocationEnabled = true
        }
        map.uiSettings.isRotateGesturesEnabled = false
        map.uiSettings.isTiltGesturesEnabled = false

        // A custom button moves the map to the user's location instead
        map.uiSettings.isMyLocationButtonEnabled = false

        map.mapType = GoogleMap.MAP_TYPE_NORMAL
        map.setMinZoomPreference(mapStyle.minZoom)
        map.setMaxZoomPreference(mapStyle.maxZoom)
        map.setOnMarkerClickListener(this)
        map.setOnInfoWindowClickListener(this)
    }

    private fun updatePins(map: GoogleMap) {
        viewModel.dataSource.value?.let { dataSource ->
            dataSource.visiblePlacePins().forEach { placePin ->
                map.addMarker(createMarker(placePin))?.tag = placePin
            }
            dataSource.visibleWaypointPins().forEach { waypointPin ->
                map.addMarker(createMarker(waypointPin))?.tag = waypointPin
            }
        }
    }

    private fun updateTrack(map: GoogleMap) {
        viewModel.dataSource.value?.let { dataSource ->
            dataSource.visibleTracks().forEach { track ->
                map.addPolyline(createTrack(track))
            }
        }
    }

    private fun createMarker(placePin: PlacePin): MarkerOptions {
        val context = context
        // The icon stays null when the fragment has no context or the view model has no data
        // source.
        val placePinIcon =
            if (context != null) {
                viewModel.dataSource.value?.imageForPlacePin(context, placePin)
            } else {
                null
            }
        return MarkerOptions().position(placePin.coordinate)
            .title(placePin.title)
            .icon(placePinIcon)
            .anchor(mapStyle.placePinAnchor[0].toFloat(), mapStyle.placePinAnchor[1].toFloat())
            .zIndex(mapStyle.placePinZIndex.toFloat())
    }

    private fun createMarker(waypointPin: WaypointPin): MarkerOptions {
        val context = context
        val placePinIcon =
            if (context != null) {
                viewModel.dataSource.value?.imageForWaypointPin(context, waypointPin)
            } else {
                null
            }

        return MarkerOptions().position(waypointPin.coordinate)
            .title(waypointPin.title)
            .icon(placePinIcon)
            .anchor(
                mapStyle.waypointPinAnchor[0].toFloat(),
                mapStyle.waypointPinAnchor[1].toFloat()
            )
            .zIndex(mapStyle.waypointPinZIndex.toFloat())
    }

    /**
     * track.color is a hex string without the hash sign, so "FF0000" becomes "#FF0000" before it
     * is parsed.
     */
    private fun createTrack(track: Track) = PolylineOptions()
        .addAll(track.coordinates)
        .color(ColorUtils.parseColor("#" + track.color))
        .zIndex(mapStyle.trackZIndex.toFloat())
        .width(mapStyle.trackWidth.toFloat())

    private fun initialZoom(map: GoogleMap) {
        // The camera frames only the waypoint pins, not the place pins or the track lines.
        viewModel.dataSource.value?.let { dataSource ->
            calcCameraPosition(dataSource.visibleWaypointPins())?.let { cameraUpdate ->
                map.animateCamera(cameraUpdate)
            }
        }
    }

    private fun calcCameraPosition(pins: List<Pin>): CameraUpdate? {
        val context = context ?: return null
        if (pins.isEmpty()) {
            return null
        }

        // Each pin widens the bounds, so the result is the smallest box that holds every pin.
        val bounds = pins.fold(LatLngBounds.builder()) { builder, pin ->
            builder.include(pin.coordinate)
        }.build()

        return CameraUpdateFactory.newLatLngBounds(
            bounds,
            theme.dpToPixels(context, 100)
        )
    }

    /**
     * Returning true consumes the tap, so the map's default handling does not run for waypoint
     * pins. Returning false for place pins keeps that default handling, which lets their info
     * window appear.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker.tag is WaypointPin) {
            viewModel.showInfo(marker.tag as WaypointPin)
            return true
        }
        return false
    }

    override fun onInfoWindowClick(marker: Marker) {
        if (marker.tag is PlacePin) {
            viewModel.showInfo(marker.tag as PlacePin)
            // The window is closed once the info is shown, so it is not still open when the user
            // returns.
            marker.hideInfoWindow()
        }
    }

    /**
     * An existing overlay is only made visible again. A new overlay is built only when none is
     * held, for the best offline map that covers the visible coordinates.
     */
    private fun addOfflineTiles() {
        val context = context ?: return
        if (offlineTileOverlay == null) {
            val coordinates = viewModel.dataSource.value?.visibleCoordinates(true) ?: emptyList()
            offlineMapManager.nameOfBestOfflineMap(coordinates)?.let { offlineMap ->
                offlineMapManager.filenameForMap(offlineMap)?.let { tilesFilename ->
                    val offlineTileFile = File(StorageManager.getDir(context), tilesFilename)
                    // Copy the tiles from assets if they haven't been copied yet; give up if the copy fails.
                    if (!offlineTileFile.exists() && prepareOfflineTilesAllowed) {
                        // runBlocking makes this thread wait until the IO copy finishes, so the
                        // file is complete before the provider opens it.
                        val success = runBlocking {
                            async {
                                copyOfflineTiles(
                                    context,
                                    tilesFilename,
                                    offlineTileFile
                                )
                            }.await()
                        }
                        if (!success) {
                            // Nothing is stored when the copy fails, so offlineTileOverlay stays
                            // null and the next call tries the copy again.
                            return
                        }
                    }
                    val offlineProvider = MapBoxOfflineTileProvider(context, offlineTileFile)
                    // The old provider is closed before it is replaced, so the previous MBTiles
                    // file is not left open.
                    offlineTileProvider?.close()
                    offlineTileProvider = offlineProvider
                    val tileProvider = CanvasTileProvider(offlineProvider)

                    // If the map is null, the overlay stays null and the tiles are built again on
                    // the next call.
                    offlineTileOverlay = map?.addTileOverlay(
                        TileOverlayOptions().tileProvider(
                            tileProvider
                        )
                    )
                }
            }
        } else {
            offlineTileOverlay?.isVisible = true
        }
    }

    private fun removeOfflineTiles() {
        // The overlay is hidden rather than removed, so switching back to offline only changes its
        // visibility.
        offlineTileOverlay?.isVisible = false
    }

    suspend fun copyOfflineTiles(
        context: Context,
        assetFilename: String,
        destination: File
    ): Boolean {
        // The asset copy runs on the IO dispatcher. The Boolean from copyAssetToFile becomes the
        // result.
        return withContext(Dispatchers.IO) {
            AssetReader.copyAssetToFile(context, assetFilename, destination)
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the fragment is
     * paused are not received.
     */
    private val trailUpdatedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadMapObjects()
        }
    }

    /**
     * Controls whether a missing tile file may be copied from assets. When it is false, the
     * provider is built from the destination path without a copy.
     */
    private var prepareOfflineTilesAllowed = true
}
