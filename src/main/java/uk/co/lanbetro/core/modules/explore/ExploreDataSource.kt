/*
 * Turns trail and place bundles into map tracks and pins once, then answers map and list queries
 * over them. Visible lists pass each item through the MapListFilter. Pin images come from the
 * MapStyle settings, the media library and theme drawables, and waypoint pins are drawn onto a
 * bitmap so they can carry a number. Pins lead back to their bundles by matching bundle ids.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.Location

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng

import java.util.Locale

import uk.co.lanbetro.core.map.MapPinDrawable
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme

class ExploreDataSource(
    context: Context,
    private val trails: List<TrailBundle>,
    private val places: List<PageBundle>,
    private val filter: MapListFilter,
    private val style: MapStyle
) : MapListDataSource {

    private val theme: Theme = Theme.getInstance()
    private val trailCompletionManager = TrailCompletionManager(context)

    private val tracks: List<Track>
    private val waypointPins: List<WaypointPin>
    private val placePins: List<PlacePin>

    /**
     * Pins and tracks are built only here, so later queries reflect the trails and places as they
     * stood at construction.
     */
    init {
        val factory = MapItemFactory()
        tracks = trails.map { factory.createTrack(it) }
        waypointPins = trails.flatMap { factory.createWaypointPins(it, places) }
        placePins = factory.createPlacePins(places)
    }

    override fun visibleWaypointPins(): List<WaypointPin> =
        waypointPins.filter { filter.includeWaypointPin(it) }

    // Places that are already shown as visible waypoints are left out
    override fun visiblePlacePins(): List<PlacePin> {
        val waypointIds = visibleWaypointPins().map { it.identifier }
        return placePins.filter { pin ->
            filter.includePlacePin(pin) && pin.identifier !in waypointIds
        }
    }

    override fun visibleTracks(): List<Track> =
        tracks.filter { filter.includeTrack(it) }

    override fun visibleCoordinates(justWaypoints: Boolean): List<LatLng> {
        return if (justWaypoints) {
            waypointPins.map { it.coordinate }
        } else {
            waypointPins.map { it.coordinate } + placePins.map { it.coordinate }
        }
    }

    override fun imageForWaypointPin(context: Context, waypoint: WaypointPin): BitmapDescriptor? {
        val trail = trailBundle(waypoint) ?: return null
        val placeBundle = placeBundle(waypoint)

        // With the place-pin style, a waypoint tied to a place uses that place's theme drawable,
        // and it gets no image when that lookup returns 0.
        if (style.usePlacePinImageForWaypoint && placeBundle != null) {
            val pinDrawable = theme.getDrawableResourceFromFilename(context, placeBundle.pinName.lowercase(Locale.getDefault()))
            return if (pinDrawable != 0) BitmapDescriptorFactory.fromResource(pinDrawable) else null
        }

        val imageName: String
        val isCompleted: Boolean

        // A waypoint counts as completed only when the style names a completed image and the
        // manager marks this place done for this trail. Otherwise the trail's media pin wins over
        // the style default, and with neither there is no image.
        if (style.completedWaypointPinImageName != null &&
            trailCompletionManager.isPlaceCompletedForTrail(waypoint.identifier, trail.bundleId)) {
            imageName = style.completedWaypointPinImageName ?: return null
            isCompleted = true
        } else {
            imageName = trail.mediaLibraryWaypointPinName ?: style.waypointPinImageName ?: return null
            isCompleted = false
        }

        // Numbers are one-based, so index 0 shows "1". A fixed locale keeps the digits the same on
        // any device, and completed pins drop the number unless the theme flag enables it.
        val text = if (isCompleted && !theme.getBoolean("modules.map.waypoint_enable_number_for_completed")) {
            ""
        } else {
            String.format(Locale.UK, "%d", waypoint.index + 1)
        }

        // A media-library bitmap is preferred; failing that, the name is lowercased and looked up
        // as a theme drawable.
        val drawable: Drawable = MediaLibrary.bitmapWithName(imageName, true)?.let {
            MapPinDrawable(context, it, text, false, 0)
        } ?: run {
            val resId = theme.getDrawableResourceFromFilename(context, imageName.lowercase(Locale.getDefault()))
            MapPinDrawable(context, resId, text, false, 0)
        }

        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun imageForPlacePin(context: Context, place: PlacePin): BitmapDescriptor? {
        val placeBundle = placeBundle(place) ?: run {
            val resId = theme.getDrawableResourceFromFilename(context, style.placePinImageName)
            return BitmapDescriptorFactory.fromResource(resId)
        }
        // The fallback order is the media-library pin, then the place's theme drawable, then the
        // style's default place pin.
        MediaLibrary.bitmapDescriptorWithName(placeBundle.mediaLibraryPin, true)?.let { return it }
        val pinDrawable = theme.getDrawableResourceFromFilename(context, placeBundle.pinName)
        if (pinDrawable != 0) return BitmapDescriptorFactory.fromResource(pinDrawable)
        val defaultDrawable = theme.getDrawableResourceFromFilename(context, style.placePinImageName)
        return BitmapDescriptorFactory.fromResource(defaultDrawable)
    }

    /**
     * When ids are duplicated, the first matching bundle in the list is returned.
     */
    override fun placeBundle(pin: Pin): PageBundle? =
        places.firstOrNull { it.bundleId == pin.identifier }

    override fun trailBundle(pin: WaypointPin): TrailBundle? =
        trails.firstOrNull { it.bundleId == pin.trailId }

    override fun currentPlace(location: LatLng): PageBundle? {
        val fakeLocation = Location("fake").apply {
            latitude = location.latitude
            longitude = location.longitude
        }
        // The nearest place inside its own trigger radius wins. A place at distance 50 with radius
        // 20 is skipped, and one at distance 80 with radius 100 is returned.
        return places.sortedBy { it.getDistanceFrom(fakeLocation) }
            .firstOrNull { it.getDistanceFrom(fakeLocation) <= it.triggerRadius }
    }

    override fun primaryTrail(): TrailBundle? = trails.firstOrNull()
}
