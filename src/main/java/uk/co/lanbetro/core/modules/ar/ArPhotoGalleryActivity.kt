/*
 * Shows a set of photos as panels in an AR scene, each placed at a real-world position worked out
 * from the device location and compass. On startup the bundle ids from the intent become photo
 * nodes and an optional fixed start position, and their images are decoded off the UI thread into
 * cachedBitmaps. Location updates pass through handleLocation into both the guidance handler and
 * NodeLocationTracker. Once guidance reports finished, onARUpdateAvailable calls placeAr, which
 * builds a front and a back renderable per photo. The shared flags isArPlaced, arPlacedAtLocation
 * and farAwayWarningDialogVisible decide when placement runs again or is reset.
 */
package uk.co.lanbetro.core.modules.ar

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.util.ArrayList

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

import pro.streem.ar.sceneform.AnchorNode
import pro.streem.ar.sceneform.Node
import pro.streem.ar.sceneform.math.Vector3
import pro.streem.ar.sceneform.rendering.ViewRenderable
import pro.streem.ar.sceneform.rendering.ViewSizer
import pro.streem.ar.sceneform.ux.ArFragment

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme

/**
 * Acts as its own tracker listener and guidance listener, so the sensor, AR-frame and guidance
 * callbacks below all land on this one instance.
 */
class ArPhotoGalleryActivity : BaseActivity(), NodeLocationTracker.NodeLocationListener,
        PhotoGalleryGuidanceListener {

    /**
     * Config source for the debug switch, the debug coordinates and the recalibrate distance.
     */
    private val theme = Theme.getInstance()

    private var arFragment: ArFragment? = null

    /**
     * Set only by useDebugLocation and never cleared, so from then on every location path uses
     * debugLocation() instead of GPS.
     */
    private var isUsingDebugLocation = false

    private lateinit var guidanceHandler: PhotoGalleryGuidanceHandler

    private lateinit var debugTextView: TextView

    private lateinit var guidanceTitle: TextView

    private lateinit var guidanceDescription: TextView

    private lateinit var guidanceImage: ImageView

    private lateinit var guidanceView: LinearLayout

    /**
     * Guards placeAr against placing twice; handleLocation clears it when the user has moved far
     * enough to need a re-placement.
     */
    private var isArPlaced = false

    /**
     * While the far-away dialog is up, warnUserIfNearestPhotoTooFarAway returns true at once, so
     * placeAr neither stacks another dialog nor places nodes.
     */
    private var farAwayWarningDialogVisible = false

    /** Location at which the AR was last placed. */
    private var arPlacedAtLocation: Location? = null

    private lateinit var photoNodes: List<PhotoNode>

    /**
     * When present, location comes from this position, and both the reset-on-move check and the
     * far-away warning are skipped.
     */
    private var fixedStartPosition: ArPhotoGalleryPosition? = null

    /**
     * Null until the background decode finishes; placeAr and placeDebugAr return early until then.
     * Keys are each photo's frontImagePath.
     */
    internal var cachedBitmaps: Map<String, Bitmap>? = null

    internal lateinit var nodeLocationTracker: NodeLocationTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arphotogallery)

        guidanceView = findViewById(R.id.lyt_guidance)
        guidanceTitle = findViewById(R.id.txt_guidance_title)
        guidanceDescription = findViewById(R.id.txt_guidance_description)
        guidanceImage = findViewById(R.id.img_guidance)

        guidanceHandler = PhotoGalleryGuidanceHandler(
            guidanceView, this, guidanceTitle, guidanceImage, guidanceDescription
        )

        debugTextView = findViewById(R.id.txt_debug)

        guidanceView.setOnClickListener { guidanceHandler.guidanceTapped() }

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }

        // With the debug flag off, the debug text is hidden and has no tap handler; with it on,
        // tapping opens the debug menu.
        if (!theme.getBoolean("modules.argallery.debug")) {
            debugTextView.visibility = View.GONE
        } else {
            debugTextView.setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    showDebugMenu()
                }
            }
        }

        // Captures the ArFragment when addArFragment later attaches it, since the field is
        // otherwise only set from a restored fragment.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment.id == R.id.arFragment) {
                arFragment = fragment as? ArFragment
            }
        }
        // A fragment restored by super.onCreate has already attached.
        arFragment = supportFragmentManager.findFragmentById(R.id.arFragment) as? ArFragment

        // Must exist before preparePhotos, which may set a manual azimuth on it.
        nodeLocationTracker = NodeLocationTracker(this, this)

        // Runs after guidanceHandler is built, because preparePhotos resets and starts it.
        preparePhotos()
    }

    override fun onResume() {
        super.onResume()
        nodeLocationTracker.startSensor()

        // A fixed-start gallery whose guidance already finished is not reset on resume, so
        // returning from a place page keeps the placed photos.
        if (fixedStartPosition == null || !guidanceHandler.isFinished()) {
            guidanceHandler.reset(fixedStartPosition?.description)
        }
        guidanceHandler.showInitialDialogAndStartUpdating(this)
    }

    override fun onPause() {
        nodeLocationTracker.stopSensor()
        guidanceHandler.stopUpdating()

        super.onPause()
    }

    override fun createLocationHelper() {
        super.createLocationHelper()

        // Values are in milliseconds: updates at most once a second, requested every five seconds.
        mLocationHelper.setLocationRequestFastestInterval(1000)
        mLocationHelper.setLocationRequestInterval(5000)
    }

    internal fun photoNodeTapped(photoNode: PhotoNode) {
        startActivity(Intent(this, PlaceActivity::class.java).apply {
            // Opens the tapped photo's place page with extra content and the map button turned
            // off.
            putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", photoNode.place.bundleId)
            putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_ADDITIONAL_CONTENT", true)
            putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_DISABLE_MAP_BUTTON", true)
        })
    }

    private fun placeAr(force: Boolean = false) {
        // A forced call skips only this guard; the far-away check and the bitmap check still
        // apply.
        if (isArPlaced && !force) {
            return
        }
        if (warnUserIfNearestPhotoTooFarAway()) {
            return
        }

        // Bitmaps not decoded yet means nothing is placed and isArPlaced stays false, so a later
        // AR update tries again.
        val cachedBitmaps = cachedBitmaps ?: return

        isArPlaced = true

        // Records where placement happened for needToResetAr: debug location first, then the fixed
        // position, then the last GPS fix.
        arPlacedAtLocation = when {
            isUsingDebugLocation -> debugLocation()
            fixedStartPosition != null -> fixedStartPosition?.location()
                ?: locationHelper.lastKnownLocation
            else -> locationHelper.lastKnownLocation
        }

        // Clears earlier anchors so a forced re-placement does not leave duplicate panels.
        removeAllArNodes()

        for (photoNode in photoNodes) {
            // Photos whose image failed to decode have no cache entry and are left out.
            val bitmap = cachedBitmaps[photoNode.frontImagePath] ?: continue
            placePhotoNode(photoNode, bitmap)
        }

        updateDebug()
    }

    private fun placeDebugAr() {
        val cachedBitmaps = cachedBitmaps ?: return

        isArPlaced = true

        removeAllArNodes()
        // Places only the first photo, at Vector3.forward() instead of a location-derived
        // position.
        val photoNode = photoNodes.firstOrNull() ?: return
        val bitmap = cachedBitmaps[photoNode.frontImagePath] ?: return

        placePhotoNode(photoNode, bitmap, Vector3.forward())
    }

    private fun placePhotoNode(
        photoNode: PhotoNode, bitmap: Bitmap, overridePosition: Vector3? = null
    ) {
        val scene = arFragment?.arSceneView?.scene ?: return

        val fixedPos = fixedStartPosition
        // With a fixed start, the tracker is fed the fixed location and bearing before every node,
        // so positions come from that point rather than from live GPS or compass.
        if (fixedPos != null) {
            nodeLocationTracker.onLocationUpdated(fixedPos.location(), true)
            nodeLocationTracker.setManualAzimuth(fixedPos.bearing)
        }

        // The photo is placed one unit below its stated elevation. If the tracker cannot compute a
        // position, the photo is skipped.
        val position = overridePosition
            ?: nodeLocationTracker.calculatePositionVector(
                photoNode.location, photoNode.elevation - 1f
            ) ?: return

        // The same sizer goes to the back renderable, so both faces match in size.
        val fixedViewSizer = FixedViewSizer(photoNode.width, photoNode.height)

        val frontView = ViewRenderable.builder().setView(this, R.layout.ar_photo)
                .setSizer(fixedViewSizer).build()

        // Runs when the renderable finishes building, after this method has returned, so
        // photoNode.node is set only at that point.
        frontView.thenAccept { viewRenderable ->
            viewRenderable.isShadowCaster = false
            viewRenderable.isShadowReceiver = false

            val image = viewRenderable.view.findViewById<ImageView>(R.id.photo)
            image.setImageBitmap(bitmap)

            val anchorNode = AnchorNode()
            anchorNode.renderable = viewRenderable
            scene.addChild(anchorNode)

            nodeLocationTracker.updateNodePosition(
                anchorNode, position, photoNode.orientation
            )

            photoNode.node = anchorNode

            anchorNode.setOnTapListener { _, _ -> photoNodeTapped(photoNode) }

            // The back face is a child of the anchor, so it follows any later position update of
            // the front.
            placeBackNode(anchorNode, fixedViewSizer)
        }
    }

    internal fun placeBackNode(parentNode: Node, fixedViewSizer: ViewSizer) {
        val backView = ViewRenderable.builder().setView(this, R.layout.ar_photo)
                .setSizer(fixedViewSizer).build()

        backView.thenAccept {
            it.isShadowCaster = false
            it.isShadowReceiver = false

            val image = it.view.findViewById<ImageView>(R.id.photo)
            image.setImageResource(R.drawable.arphoto_back)

            val backNode = Node()
            backNode.renderable = it
            parentNode.addChild(backNode)

            // Shift it back a smidge behind the front node
            backNode.localPosition = Vector3(0f, 0f, -0.01f)
        }
    }

    private fun removeAllArNodes() {
        val scene = arFragment?.arSceneView?.scene ?: return
        // Iterates over a copy because children are removed during the loop; only AnchorNodes are
        // removed, so the scene's other children stay.
        scene.children.toList().forEach { if (it is AnchorNode) scene.removeChild(it) }
    }

    private fun preparePhotos() {
        // If the extra is missing, there are no photos and no fixed start position.
        val bundleIds = intent.getStringArrayListExtra(EXTRA_BUNDLES)
        val (nodes, startPos) = bundleIds?.let { PhotoNode.photoNodes(this, it) }
            ?: Pair(emptyList<PhotoNode>(), null)
        photoNodes = nodes
        fixedStartPosition = startPos

        guidanceHandler.reset(fixedStartPosition?.description)
        guidanceHandler.startUpdating()

        // With a fixed start, guidance gets the location and bearing straight away, and compass
        // accuracy is reported as 3 since no live compass reading is used.
        startPos?.let {
            guidanceHandler.locationUpdated(it.location())
            nodeLocationTracker.setManualAzimuth(it.bearing)
            guidanceHandler.compassAccuracyUpdated(3)
        }

        cachePhotoBitmaps()
    }

    private fun cachePhotoBitmaps() {
        // Snapshots the list for the background thread.
        val photoNodes = photoNodes.toList()
        doAsync {
            val cachedBitmaps = mutableMapOf<String, Bitmap>()

            photoNodes.forEach {
                // Photos whose image can't be decoded are skipped
                val bitmap = BitmapFactory.decodeFile(it.frontImagePath) ?: return@forEach
                cachedBitmaps[it.frontImagePath] = bitmap
            }

            // Assigned on the UI thread, where placeAr reads it.
            activityUiThread { this@ArPhotoGalleryActivity.cachedBitmaps = cachedBitmaps }
        }
    }

    private fun updateDebug() {
        val debugMessages = mutableListOf<String>()

        // Only the first photo's world position is shown, and only after placement.
        if (isArPlaced) {
            photoNodes.firstOrNull()?.let {
                    photoNode ->
                photoNode.node?.worldPosition?.let {
                    debugMessages.add("${photoNode.place.title}:${it.x},${it.y},${it.z}")
                }
            }
        }

        debugMessages.add(nodeLocationTracker.debugInfo())

        debugTextView.text = debugMessages.joinToString(" ; ")
    }

    /**
     * Uses the configured debug location (modules.argallery.debug_latitude and
     * modules.argallery.debug_longitude) in place of GPS readings.
     */
    private fun useDebugLocation() {
        // Pushes the debug location immediately instead of waiting for the next GPS update.
        val location = debugLocation()
        guidanceHandler.locationUpdated(location)
        nodeLocationTracker.onLocationUpdated(location, true)
        isUsingDebugLocation = true
    }

    private fun debugLocation(): Location {
        return Location("fake").apply {
            latitude = theme.getDouble("modules.argallery.debug_latitude")
            longitude = theme.getDouble("modules.argallery.debug_longitude")
            // An accuracy of 5 passes the 10 m accuracy check in needToResetAr.
            accuracy = 5F
        }
    }

    private fun showDebugMenu() {
        val options = listOf<Pair<String, () -> Unit>>(
            Pair("Set debug location") { useDebugLocation() },
            Pair("Set azimuth") { overrideAzimuth() },
            Pair("Place debug AR") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    placeDebugAr()
                }
            },
            Pair("Force place AR with rotation") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    placeAr(true)
                }
            },
            Pair("Force place AR (no rotation)") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    placeAr(true)
                }
            },
        )

        // Runs the chosen option's action by its index in the list.
        AlertDialog.Builder(this).setItems(options.map { it.first }.toTypedArray()) { _, which ->
                if (which >= 0 && which < options.size) {
                    options[which].second()
                }
            }.show()
    }

    private fun overrideAzimuth() {
        // Input that does not parse as a float is ignored and the azimuth is left unchanged.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(this).setTitle("Manual Override").setMessage("Azimuth")
                .setNeutralButton("Cancel", null).setPositiveButton("Set") { _, _ ->
                    input.text.toString().toFloatOrNull()?.let {
                        nodeLocationTracker.setManualAzimuth(it)
                        guidanceHandler.compassAccuracyUpdated(3)
                    }
                }.setView(input).show()
    }

    override fun onARUpdateAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateDebug()

            // Placement happens on the first AR update after guidance finishes. isArPlaced then
            // stops further calls until a reset.
            if (guidanceHandler.isFinished() && !isArPlaced) {
                placeAr()
            }
        }
    }

    override fun compassSensitivityChanged(accuracy: Int) {
        guidanceHandler.compassAccuracyUpdated(accuracy)
    }

    override fun guidanceUpdated(guidance: PhotoGalleryGuidance?) {}

    override fun dataChanged() {
        updateDebug()
    }

    override fun locationUpdated(location: Location?): Boolean {
        super.locationUpdated(location)

        // In debug mode the incoming GPS fix is dropped and the debug location is handled instead.
        if (isUsingDebugLocation) {
            handleLocation(debugLocation())
        } else {
            handleLocation(location)
        }

        return true
    }

    private fun handleLocation(gpsLocation: Location?): Boolean {
        // A fixed start position overrides any GPS or debug location. A null location is ignored.
        val locationToUse = fixedStartPosition?.location() ?: gpsLocation

        if (locationToUse != null) {
            // Clearing both fields lets onARUpdateAvailable place the photos again once the
            // restarted guidance finishes.
            if (needToResetAr(locationToUse)) {
                arPlacedAtLocation = null
                isArPlaced = false

                guidanceHandler.reset(fixedStartPosition?.description)
                guidanceHandler.startUpdating()

                val message = Localiser.stringForIdentifier("PhotoGalleryGuidance.ReplacingAR")
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }

            guidanceHandler.locationUpdated(locationToUse)
            nodeLocationTracker.onLocationUpdated(locationToUse)
            updateDebug()
        }

        return true
    }

    private fun needToResetAr(currentLocation: Location): Boolean {
        // Example: with a recalibrate distance of 20, a fix 25 m from where AR was placed with
        // accuracy 8 triggers a reset, but accuracy 15 does not. Before any placement,
        // arPlacedAtLocation is null and no reset happens.
        if (fixedStartPosition != null) return false
        val prev = arPlacedAtLocation ?: return false
        val dist = currentLocation.distanceTo(prev)

        val distThresh = dist >= RECALIBRATE_AR_DISTANCE
        val accThresh = currentLocation.accuracy <= 10F

        return distThresh && accThresh
    }

    override fun addArFragment() {
        // Skips adding the fragment again if one is already attached or restored.
        if (arFragment != null) return

        supportFragmentManager.beginTransaction()
                .add(R.id.arFragment, ArFragment::class.java, null).commit()
    }

    override fun stopScanning() {
        // Hides the plane-finding hint and plane overlay once scanning is no longer needed.
        arFragment?.planeDiscoveryController?.hide()
        arFragment?.arSceneView?.planeRenderer?.isVisible = false
    }

    override fun addPhotos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Forced, so the photos are placed again even if they were already placed.
            placeAr(true)
        }
    }

    /**
     * If the nearest photo is at least the recalibrate distance away, warns the user
     * and allows them to try again/cancel the gallery.
     *
     * Config: modules.argallery.recalibrate_distance
     */
    private fun warnUserIfNearestPhotoTooFarAway(): Boolean {
        // A fixed start position never triggers the warning.
        if (fixedStartPosition != null) return false
        if (farAwayWarningDialogVisible) return true

        val location = if (isUsingDebugLocation) debugLocation() else locationHelper.lastKnownLocation

        // Finds the smallest distance from the current location to any photo's place. With no
        // photos the result stays Double.MAX_VALUE, which is at least the threshold, so the dialog
        // is shown.
        val nearestPhotoDistance = photoNodes.fold(Double.MAX_VALUE) { min, node ->
            val dist = node.place.getDistanceFrom(location)
            if (dist < min) dist else min
        }

        if (nearestPhotoDistance >= RECALIBRATE_AR_DISTANCE) {
            farAwayWarningDialogVisible = true
            AlertDialog.Builder(this).setTitle(Localiser.stringForIdentifier(
                    "PhotoGalleryGuidance.TooFarAwayTitle")).setMessage(
                    Localiser.stringForIdentifier("PhotoGalleryGuidance.TooFarAwayBody"))
                    .setPositiveButton(Localiser.stringForIdentifier(
                        "PhotoGalleryGuidance.TryAgain")) { _, _ ->
                        farAwayWarningDialogVisible = false
                        // Try again clears the placement location and restarts guidance; the next
                        // finished guidance calls placeAr and checks the distance again.
                        arPlacedAtLocation = null
                        guidanceHandler.reset(fixedStartPosition?.description)
                        guidanceHandler.startUpdating()
                    }.setNegativeButton(Localiser.stringForIdentifier(
                        "PhotoGalleryGuidance.CancelGallery")) { _, _ ->
                        finish()
                    }.setCancelable(false).show()
            // Not cancelable, so the user must either retry or close the gallery.
            return true
        }
        return false
    }

    companion object {

        /**
         * Read once when the companion object is first used; later config changes are not picked
         * up.
         */
        val RECALIBRATE_AR_DISTANCE = Theme.getInstance()
                .getInt("modules.argallery.recalibrate_distance")

        /**
         * Passes only the bundle ids; preparePhotos rebuilds the photo nodes from them.
         */
        fun createIntent(context: Context, bundles: List<PageBundle>): Intent {
            val bundleIds = bundles.map { it.bundleId }

            return Intent(context, ArPhotoGalleryActivity::class.java).apply {
                putStringArrayListExtra(EXTRA_BUNDLES, ArrayList(bundleIds))
            }
        }

        const val EXTRA_BUNDLES = "ArPhotoGalleryActivity.EXTRA_BUNDLES"
    }
}
