/*
 * Shows nature places as map pins, greyed out until the local database records the matching friend
 * as found, and lets the user draw one trail at a time with its description in a bottom sheet.
 * Setup builds the map controller, toolbar, not-found alert, bottom sheet and help view. Resume
 * and un-hide both reload found friends, rebuild pins and register a local broadcast receiver,
 * while pause and hide undo that registration. A found-friend broadcast repeats the reload.
 * Tapping a found friend's pin opens its souvenir module, and the custom toolbar button opens a
 * trail picker whose choices feed showTrail and showBottomSheet.
 */
package uk.co.lanbetro.core.modules.naturefriends

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.net.URI

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.Bundles
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.mapping.MapLayerStyle
import uk.co.lanbetro.core.modules.mapping.MapToolbarButton
import uk.co.lanbetro.core.modules.mapping.MapToolbarConfigOption
import uk.co.lanbetro.core.modules.mapping.MapToolbarConfigOptionType
import uk.co.lanbetro.core.modules.mapping.MapToolbarConfigurator
import uk.co.lanbetro.core.modules.mapping.MapToolbarController
import uk.co.lanbetro.core.modules.mapping.MapToolbarListener
import uk.co.lanbetro.core.modules.mapping.NuMapController
import uk.co.lanbetro.core.modules.mapping.NuMapControllerListener
import uk.co.lanbetro.core.modules.mapping.NuPin
import uk.co.lanbetro.core.modules.mapping.NuTrack
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.modules.updater.HtmlBody
import uk.co.lanbetro.core.modules.updater.HtmlElement
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader
import uk.co.lanbetro.core.utils.ColorUtils
import uk.co.lanbetro.core.utils.showModule

/**
 * Acts as both map listener and toolbar listener, forwarding most toolbar queries straight to
 * mapController, which is lateinit and only assigned when setup finds the map fragment.
 */
class NatureFriendsFragment: BaseFragment(), NuMapControllerListener, MapToolbarListener {

    private lateinit var mapController: NuMapController
    private lateinit var mapToolbarController: MapToolbarController

    private val theme = Theme.getInstance()
    private var trails = emptyList<TrailBundle>()
    /**
     * Group tags given to pins: friends are places whose badgeGroups contain "_friend", and every
     * other nature place is tagged other.
     */
    private val pinTagFriend = "friend"
    private val pinTagOther = "other"
    /**
     * Action string attached to the custom trail button and matched in handleCustomAction.
     */
    private val actionTracks = "ndTracks"

    private lateinit var notFoundAlert: View
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    private lateinit var friendsInfoWebView: ObservableWebView
    /**
     * Makes the camera fit all pins only on the first resume of this instance, so later resumes
     * leave the current view alone.
     */
    private var zoomedOnFirstLoad = false
    /**
     * Latest vertical scroll of the bottom-sheet web view, written by its scroll listener and read
     * when a sheet drag begins.
     */
    private var currentWebViewScrollY = 0
    private var bottomSheetContent: RichContentController? = null
    private var helpContent: RichContentController? = null
    private lateinit var helpWebView: WebView
    private lateinit var helpContainer: View

    private lateinit var bundles: Bundles

    private lateinit var db: NatureFriendsDatabase

    override fun getContentLayout(): Int = R.layout.activity_nature_friends

    override fun setupContentLayout(view: View?, savedInstanceState: Bundle?) {
        view ?: return
        val context = this.context ?: return

        // The map controller is only built when the child map fragment exists, and everything
        // later that touches mapController assumes it was.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as? SupportMapFragment
        mapFragment?.let {
            mapController = NuMapController(context, mapFragment, this)
        }

        val toolbarButtons = listOf(
            MapToolbarButton(R.drawable.map_pick_trail, "MapToolbarNatureTracksButtonHelp", actionTracks),
            MapToolbarButton.centeringButton(),
            MapToolbarButton.resetPlacesButton(),
            MapToolbarButton.layersButton(),
        )
        val toolbarContainer = view.findViewById<View>(R.id.lyt_toolbar)
        mapToolbarController = MapToolbarController(context, toolbarContainer, toolbarButtons, this, null)

        notFoundAlert = view.findViewById(R.id.lyt_friend_not_found)
        val notFoundLabel = view.findViewById<TextView>(R.id.txt_friend_not_found)
        notFoundLabel.text = theme.getString("modules.friends.not_found_text")
        theme.applyToTextView(notFoundLabel,"general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        val closeBtn = view.findViewById<ImageButton>(R.id.btn_close)
        theme.applyTintToImageButton("general.ui_button_primary_normal_color", closeBtn)
        closeBtn.setOnClickListener {
            closeNotFound()
        }

        bottomSheetBehavior = BottomSheetBehavior.from<LinearLayout>(view.findViewById(R.id.bottomSheetContainer))
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // When a drag starts while the web view is scrolled down (scrollY above 0), the
                // sheet is put back to expanded, so the gesture does not collapse it.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // If web view scrolling, lock full open
                    if (currentWebViewScrollY > 0) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // no-op
            }
        })
        // The sheet starts hidden and only showBottomSheet expands it.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        friendsInfoWebView = view.findViewById(R.id.wv_friends_info)
        friendsInfoWebView.onScrollChangeCallback = (object : ObservableWebView.OnWebScrollChangeListener {
            override fun onScrollChanged(currentHorizontalScroll: Int, currentVerticalScroll: Int, oldHorizontalScroll: Int, oldVerticalScroll: Int) {
                currentWebViewScrollY = currentVerticalScroll
            }
        })

        helpContainer = view.findViewById(R.id.lyt_help_container)
        helpWebView = view.findViewById(R.id.wv_friends_help)
        // Alpha 1 out of 255 gives the help web view an almost fully transparent white background.
        helpWebView.setBackgroundColor(Color.argb(1, 255, 255, 255))
        val closeHelpBtn = view.findViewById<ImageButton>(R.id.btn_close_help)
        theme.applyTintToImageButton("general.ui_button_primary_normal_color", closeHelpBtn)
        closeHelpBtn.setOnClickListener {
            closeHelp()
        }

        setTitle(theme.getString("modules.friends.title"))
        bundles = Bundles(context)

        // Only trails matching "_nature" are offered, and their order sets the checkbox indices in
        // the trail picker.
        trails = bundles.trails(listOf("_nature"))

        // The database must exist before the first resume, which calls loadFoundFriends on it.
        db = NatureFriendsDatabase(context)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        actualOnResume()
    }

    override fun onPause() {
        super.onPause()
        actualOnPause()
    }

    /**
     * Hiding or showing the fragment runs the same pause and resume steps, so the receiver and map
     * lifecycle follow visibility too.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            actualOnPause()
        } else {
            actualOnResume()
        }
    }

    private fun actualOnResume() {
        mapController.onResume()
        // Found state is reloaded before pins are rebuilt, because updatePlaces greys out each
        // image pin whose friend is not found.
        db.loadFoundFriends()
        updateMap()
        if (!zoomedOnFirstLoad) {
            // zoomToShowPlaces reads mapController.pins, so it must run after updateMap has set
            // them.
            zoomToShowPlaces()
            zoomedOnFirstLoad = true
        }
        this.context?.let {
            // The receiver is unregistered in actualOnPause, keeping registration paired with
            // resume and pause.
            LocalBroadcastManager.getInstance(it).registerReceiver(friendsReceiver,
                IntentFilter("BROADCAST_NATURE_FRIEND_FOUND"))
        }
        showHelpIfNotSeen()
        helpContent?.onResume()
        bottomSheetContent?.onResume()
        // Keeping the screen on follows a theme flag while visible and is switched off again in
        // actualOnPause.
        view?.keepScreenOn = theme.getBoolean("modules.friends.keep_device_awake")
    }

    private fun actualOnPause() {
        mapController.onPause()
        helpContent?.onPause()
        bottomSheetContent?.onPause()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(friendsReceiver)
        }
        view?.keepScreenOn = false
    }

    // region Menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_friends, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_show_help -> {
                showHelp()
                true
            }
            R.id.action_toggle_map_help -> {
                mapToolbarController.toggleHelp()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    // endregion

    // region Map
    private fun zoomToShowPlaces() {
        // Uses 40 dp of padding around the pins, or 0 when the fragment has no context.
        val padding = context?.let { theme.dpToPixels(it, 40) } ?: 0
        val markers = mapController.pins
        val coords = markers.map { it.coordinate }
        mapController.animateMapToShowCoordinates(coords, padding, true)
    }

    private fun updateMap() {
        updatePlaces()
        mapController.reload()
    }

    private fun updatePlaces() {
        // A place tagged "_friend" becomes a friend pin with draw order 3, and any other place
        // becomes an other pin with order 2.
        val places = bundles.places(listOf("_nature"))
        val pins = places.mapNotNull { place ->
            var groupTag = pinTagFriend
            var drawOrder = 3f
            if (!place.badgeGroups.contains("_friend")) {
                groupTag = pinTagOther
                drawOrder = 2f
            }
            // A place with a media library pin image uses that image and is dropped from the map
            // if the image cannot be loaded. A place without one gets the default drawable.
            place.mediaLibraryPin?.let { imageName ->
                val fileName = place.bundleId
                // Found state is looked up by the place's bundleId, and the image is desaturated
                // while that friend is unfound.
                val bitmap = loadImage(imageName, !db.isFriendFound(fileName))
                var pinImage = if (bitmap != null) BitmapDescriptorFactory.fromBitmap(bitmap) else null
                return@mapNotNull if (pinImage != null) NuPin(
                    place.latLonPoint,
                    pinImage,
                    Pair(0.5f, 1.0f),
                    drawOrder,
                    place.title,
                    groupTag,
                    place
                ) else null
            } ?: run {
                return@mapNotNull NuPin(
                    place.latLonPoint,
                    BitmapDescriptorFactory.fromResource(R.drawable.map_pin_default),
                    Pair(0.5f, 1.0f),
                    drawOrder,
                    place.title,
                    groupTag,
                    place
                )
            }
        }
        mapController.pins = pins
    }

    private val cachedImages: MutableMap<String, Bitmap> = mutableMapOf()
    private fun loadImage(name: String, desaturate: Boolean): Bitmap? {
        // Greyscale and colour variants of one image get separate keys, for example "oak" and
        // "_oak".
        val key = if (desaturate) "_" + name else name

        return if (cachedImages.containsKey(key)) {
            cachedImages[key]
        } else {
            val bitmap = MediaLibrary.bitmapWithName(name, true, 3)
            // Only a successfully loaded bitmap is desaturated, and a failed load returns null.
            val result = if (bitmap != null && desaturate) {
                desaturateImage(bitmap)
            } else bitmap
            result
        }
    }

    /**
     * Draws the original into a new ARGB_8888 bitmap of the same size through a colour matrix with
     * saturation 0, giving a greyscale copy and leaving the original bitmap unchanged.
     */
    private fun desaturateImage(originalBitmap: Bitmap): Bitmap {
        val width = originalBitmap.width
        val height = originalBitmap.height
        val desaturatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(desaturatedBitmap)
        val paint = Paint()
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(0f)
        val colorMatrixFilter = ColorMatrixColorFilter(colorMatrix)
        paint.colorFilter = colorMatrixFilter
        canvas.drawBitmap(originalBitmap, 0f, 0f, paint)

        return desaturatedBitmap
    }

    private fun showTracksListConfigurator(fromTabCreation: Boolean = false) {
        // Creates one checkbox per trail, in the same order as trails, so an option index doubles
        // as an index into trails.
        val options = trails.map { MapToolbarConfigOption(MapToolbarConfigOptionType.CHECKBOX,
            it.title,
            null,
            "trail",
            it) }.toMutableList()
        // The clear button exists only while a track is shown and sits right after the last trail.
        val clearTrackOptionIndex = if (mapController.tracks.isNotEmpty()) {
            options.size
        } else {
            null
        }
        val clearTrackOption = MapToolbarConfigOption(MapToolbarConfigOptionType.BUTTON,
            "Hide Track",
            R.drawable.map_toolbar_none,
            null,
            null)

        val hasClearTrackOption = clearTrackOptionIndex != null
        if (hasClearTrackOption) {
            options.add(clearTrackOption)
        }

        // With three trails and trail 1 on the map, options hold four entries and
        // clearTrackOptionIndex is 3. This gives {0: false, 1: true, 2: false, 3: false}, because
        // the clear button's null data does not equal the shown trail.
        val populatedOptions = options.mapIndexed { index: Int, toolbarConfigOption: MapToolbarConfigOption ->
            val isEnabled = if (mapController.tracks.isNotEmpty()) {
                (toolbarConfigOption.data as? TrailBundle) == mapController.tracks[0].data as? TrailBundle
            } else {
                false
            }
            return@mapIndexed Pair(index, isEnabled)
        }.toMap().toMutableMap()

        val configurator = MapToolbarConfigurator("natureTracks", options, populatedOptions) { index, _ ->
            if (clearTrackOptionIndex == null || index != clearTrackOptionIndex) {
                val trail = trails[index]
                showTrail(trail)
                showBottomSheet(trail)
            } else {
                removeTrail()
            }
        }

        // fromTabCreation is passed through unchanged, and showTrail passes true when it reopens
        // the picker.
        mapToolbarController.showConfigurator(configurator, fromTabCreation)
    }

    private fun showNotFound() {
        notFoundAlert.visibility = View.VISIBLE
    }

    private fun closeNotFound() {
        notFoundAlert.visibility = View.GONE
    }

    /**
     * Ignores the intent's contents and refreshes found state and pins from the database.
     */
    private val friendsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(arg0: Context?, intent: Intent?) {
            db.loadFoundFriends()
            updateMap()
        }
    }

    private fun showHelpIfNotSeen() {
        context?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            // Help opens automatically only while this flag is unset, and the flag is stored right
            // after, so later resumes skip it.
            if (!prefs.getBoolean("natureFriendHelpSeen", false)) {
                showHelp()
                prefs.edit().putBoolean("natureFriendHelpSeen", true).apply()
            }
        }
    }

    private fun showHelp() {
        // Needs an attached activity. The help controller is created once and reused, but nf.html
        // is reread and loaded on every call with the swiper stylesheet and script.
        val context = this.activity ?: return
        helpContainer.visibility = View.VISIBLE
        if (helpContent == null) {
            helpContent = RichContentController(context, helpWebView, audioServiceBridge, null)
        }
        val html = AssetReader.readFileAsString(context, "nf.html")

        helpContent!!.loadHTML(html,
            listOf("swiper/swiper-bundle.min.css",
                "swiper/swiper-bundle.min.js"))
        // The toolbar and bottom sheet are hidden behind help, and closeHelp restores only the
        // toolbar.
        mapToolbarController.hide()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun closeHelp() {
        helpContainer.visibility = View.GONE
        mapToolbarController.show()
    }
    // endregion

    // region map listener
    override fun pinTapped(pin: NuPin) {
        val activity = this.activity ?: return
        (pin.data as? PageBundle)?.let { place ->
            if (db.isFriendFound(place.bundleId)) {
                closeNotFound()
                val uri = URI.create("wt://souvenir/" + place.bundleId)
                activity.showModule(uri, true)
            } else {
                showNotFound()
            }
        }
    }

    /**
     * Any tap on the map outside a pin dismisses the not-found alert.
     */
    override fun mapTapped(coord: LatLng) {
        closeNotFound()
    }

    override fun currentMapStyle(): MapLayerStyle = mapController.currentMapStyle()

    /**
     * The fragment's own context is passed on, not callerContext.
     */
    override fun mapStyleChanged(newMapStyle: MapLayerStyle, callerContext: Context?) = mapController.mapStyleChanged(newMapStyle, context)

    override fun setAutoCentering(autoCentering: Boolean) {
        mapController.setAutoCentering(autoCentering)
    }

    override fun setAutoRotation(autoRotation: Boolean) {
        mapController.setAutoRotation(autoRotation)
    }

    override fun resetMapZoom() {
        mapController.resetMapZoom()
    }

    override fun toolbarShowFilter() {

    }

    override fun isAutoCenteringEnabled(): Boolean = mapController.isAutoCenteringEnabled()

    override fun isAutoCenteringUnavailable(): Boolean = mapController.isAutoCenteringUnavailable()

    override fun isAutoRotationEnabled(): Boolean = mapController.isAutoRotationEnabled()

    override fun requestAutoCenteringDisabled() {
        mapController.requestAutoCenteringDisabled()
    }

    /**
     * Only the trail button's action is handled, and any other custom action is ignored.
     */
    override fun handleCustomAction(action: String) {
        if (action == actionTracks) {
            showTracksListConfigurator()
        }
    }
    // endregion

    internal fun showTrail(trailBundle: TrailBundle) {
        // If automatic centring or rotation is on, both are switched off and a toast tells the
        // user before the camera moves to the track.
        if (isAutoCenteringEnabled() || isAutoRotationEnabled()) {
            setAutoCentering(false)
            setAutoRotation(false)
            context?.let { Toast.makeText(it, Localiser.stringForIdentifier("AutoCenteringRotationDisabled"), Toast.LENGTH_SHORT).show() }
        }
        // Only the first track of the trail is drawn, and it replaces any shown track, so at most
        // one trail is on the map.
        val coords = trailBundle.getTrailTracks().track(0).map { LatLng(it.latitude, it.longitude) }
        val color = trackColor(trailBundle)
        val lineWidth = theme.getFloat("modules.map.trail_width")
        val track = NuTrack(color, lineWidth, coords, 1.0f, trailBundle)
        mapController.tracks = listOf(track)
        mapController.reload()
        // Zero padding fits the camera tightly to the track's coordinates.
        mapController.animateMapToShowCoordinates(coords, 0, true)

        // Reopening the picker refreshes the checked state and adds the clear button now that a
        // track is shown.
        showTracksListConfigurator(true)
    }

    /**
     * Undoes showTrail and showBottomSheet by clearing the track, closing the picker and hiding
     * the sheet.
     */
    internal fun removeTrail() {
        mapController.tracks = emptyList()
        mapController.reload()
        mapToolbarController.hideConfigurator()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    internal fun showBottomSheet(trail: TrailBundle) {
        val context = this.activity ?: return
        // The sheet controller is created on first use and reused for later trails.
        bottomSheetContent = bottomSheetContent ?: run {
            RichContentController(context, friendsInfoWebView, audioServiceBridge, null)
        }
        // The page has the title as a heading, then distance and time paragraphs when present.
        // After those comes the raw description HTML or, only if there is no description, the
        // summary.
        bottomSheetContent!!.loadHTML("""
            <html>
            <head>
            </head>
            <body>
            ${HtmlBody().apply {
                add(HtmlElement("h1", trail.title, ""))
                trail.distance?.let {
                    add(HtmlElement.p(it))
                }
                trail.timeTaken?.let {
                    add(HtmlElement.p(it))
                }
                if (trail.description != null) {
                    add(HtmlElement.raw(trail.description))
                } else {
                    trail.summary?.let {
                        add(HtmlElement.p(it))
                    }
                }
            }.string()}
            </body>
            </html>
        """)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun trackColor(trail: TrailBundle): Int {
        // A trail's own primary colour wins, and otherwise the theme's trail colour is used.
        return if (trail.primaryColor != null)
            ColorUtils.parseColor(trail.primaryColor!!)
        else theme.getColor("modules.map.trail_color")
    }

}
