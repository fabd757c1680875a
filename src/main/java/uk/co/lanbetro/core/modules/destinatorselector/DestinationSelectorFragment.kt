/*
 * Shows a map of destinations alongside a title bar, a web view and an action button, all driven
 * by the currently selected destination. Tapping a marker selects its destination and tapping
 * empty map clears the selection; both paths go through destinationSelected, which restyles the
 * title and button and loads a page bundle into the web view. The map arrives asynchronously, and
 * markers are added and the camera fitted only once it has loaded. markerMap links each added
 * marker back to its destination, so taps can find the destination and the camera can be fitted to
 * every marker.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kotlin.math.max

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.WebUtil
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.PageWebViewClient
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class DestinationSelectorFragment: BaseFragment() {
    private lateinit var viewModel: DestinationSelectorViewModel
    private lateinit var selectedContentTitle: TextView
    private lateinit var webView: WebView
    private lateinit var actionButton: Button
    private lateinit var mapView: SupportMapFragment
    private lateinit var map: GoogleMap
    /**
     * Filled in addDestinationToMap. markerTapped reads it to find the tapped destination, and
     * zoomToShowAllDestinations reads its keys to build the camera bounds.
     */
    private val markerMap = mutableMapOf<Marker, Destination>()
    /**
     * Null means nothing is selected, and actionButtonTapped then opens the theme's default link
     * instead of trails.
     */
    private var selectedDestination: Destination? = null
    private var markerBounds: LatLngBounds? = null
    private val theme = Theme.getInstance()

    override fun getContentLayout(): Int {
        return R.layout.activity_destination_selector
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }
        // Without a context the method returns before any lateinit view is assigned, so later
        // calls that touch those views would fail.
        val context = context ?: return

        selectedContentTitle = contentView.findViewById(R.id.txtSelectedContentTitle)
        webView = contentView.findViewById(R.id.webView)
        actionButton = contentView.findViewById(R.id.btnActionButton)
        actionButton.setOnClickListener {
            actionButtonTapped()
        }

        viewModel = DestinationSelectorViewModel(context)

        styleButton(actionButton, "general.ui_button_primary", 0, 0)
        // Shows the default title, button and page before any marker is tapped. It has to come
        // after the findViewById and styling calls because it writes to those views.
        destinationSelected(null)

        val titleImageResId = Theme.getInstance().getDrawableResource(context, "modules.destinations.title_image")
        (activity as MainActivity).configureToolbarTitleImage(titleImageResId)

        setupMap(savedInstanceState)
    }

    private fun actionButtonTapped() {
        selectedDestination?.let {
            // A destination with exactly one trail, such as ["a"], opens that trail's detail
            // screen directly. Any other count, including ["a", "b"] or an empty list, opens the
            // trail list with the optional primary trail.
            if (it.trailIds.size == 1) {
                showTrailWithId(it.trailIds[0])
            } else {
                showTrailsList(it.trailIds, it.primaryTrailId)
            }
        } ?: run {
            activity?.let { handleUrl(it, false, theme.getString("modules.destinations.action_button_default_link"), null, null) }
        }
    }

    private fun showTrailWithId(trailId: String) {
        val trailInfoIntent = Intent(context, TrailInfoActivity::class.java)
        trailInfoIntent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trailId)

        startActivity(trailInfoIntent)
    }

    private fun showTrailsList(trailIds: List<String>, primaryTrailId: String?) {
        val destinationTrails = Intent(context, TrailCardsActivity::class.java)
        // These extra keys are plain literals, so TrailCardsActivity must read exactly the same
        // strings.
        destinationTrails.putStringArrayListExtra("ARG_TRAIL_IDS", ArrayList(trailIds))
        primaryTrailId?.let {
            destinationTrails.putExtra("ARG_PRIMARY_TRAIL_ID", it)
        }

        startActivity(destinationTrails)
    }

    /**
     * Derives the title text and colours, the button text and enabled state, and the page bundle
     * name, either from the destination or from theme defaults when destination is null.
     */
    private fun destinationSelected(destination: Destination?) {
        val context = this.context ?: return

        this.selectedDestination = destination

        val titleText: String?
        val titleTextColor: Int
        val titleBackgroundColor: Int
        val buttonText: String
        val buttonEnabled: Boolean
        val pageBundleName: String

        if (destination != null) {
            titleTextColor = theme.getColor("modules.destinations.primary_text_color")
            titleText = destination.title
            titleBackgroundColor = destination.primaryColor
            // A coming-soon destination keeps its title and page but gets a disabled button,
            // dimmed to 0.5 alpha below.
            buttonText = if (destination.comingSoon) {
                buttonEnabled = false
                theme.getString("modules.destinations.action_button_coming_soon")
            } else {
                buttonEnabled = true
                theme.getString("modules.destinations.action_button_destination")
            }
            pageBundleName = destination.relatedPageBundle
        } else {
            titleTextColor = theme.getColor("modules.destinations.header_text_color")
            titleText = theme.getString("modules.destinations.header_default_text")
            titleBackgroundColor = theme.getColor("modules.destinations.header_background_color")
            buttonText = theme.getString("modules.destinations.action_button_default")
            buttonEnabled = true
            pageBundleName = theme.getString("modules.destinations.default_page_bundle")
        }

        selectedContentTitle.setTextColor(titleTextColor)
        selectedContentTitle.text = titleText
        selectedContentTitle.setBackgroundColor(titleBackgroundColor)
        actionButton.text = buttonText
        actionButton.isEnabled = buttonEnabled
        actionButton.alpha = if (buttonEnabled) { 1.0F } else { 0.5F }

        // Prefer a "place" page bundle, falling back to a plain "page" bundle
        val pageBundle =
            LanbeTroBundleManager.getBundle(context, pageBundleName, "PageBundles", "place", PageBundle::class.java)
        if (pageBundle != null) {
            loadPage(pageBundle)
        } else {
            // The "page" lookup runs only when no "place" bundle exists. If neither exists,
            // loadPage is not called and the web view keeps whatever it showed before.
            val pageBundle = LanbeTroBundleManager.getBundle(context, pageBundleName, "PageBundles", "page", PageBundle::class.java)
            pageBundle?.let {
                loadPage(it)
            }
        }
    }

    private fun loadPage(pageBundle: PageBundle) {
        val context = context ?: return
        val activity = activity ?: return

        WebUtil.loadPageBundle(context, webView, PageWebViewClient(context, activity, webView), WebChromeClient(), pageBundle)
    }

    private fun setupMap(savedInstanceState: Bundle?) {
        mapView = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        // The child map fragment is driven through onCreate and onResume directly here, before the
        // map is requested.
        mapView.onCreate(savedInstanceState)
        mapView.onResume()
        mapView.getMapAsync { gMap->
            map = gMap
            // Waiting for the load callback means the map has been laid out. The newLatLngBounds
            // call in zoomToShowAllDestinations, which takes no explicit size, needs that layout
            // to exist.
            map.setOnMapLoadedCallback {
                populateMap()
                zoomToShowAllDestinations()
            }

            map.setOnMarkerClickListener {
                markerTapped(it)
            }

            map.setOnMapClickListener {
                mapTapped()
            }
        }
    }

    private fun markerTapped(marker: Marker): Boolean {
        // A marker missing from markerMap yields null, which behaves exactly like tapping empty
        // map and clears the selection.
        destinationSelected(markerMap[marker])
        // Returning false lets the map also apply its default marker click behaviour.
        return false
    }

    private fun mapTapped() {
        destinationSelected(null)
    }

    private fun populateMap() {
        for (destination in viewModel.destinations) {
            addDestinationToMap(destination)
        }
    }

    private fun addDestinationToMap(destination: Destination) {
        val markerOptions = MarkerOptions()
            .position(LatLng(destination.latitude, destination.longitude))
            .title(destination.title)
            .icon(BitmapDescriptorFactory.fromResource(destination.pinId))
        map.addMarker(markerOptions)?.let {
            markerMap[it] = destination
        }
    }

    private fun zoomToShowAllDestinations() {
        // With zero or one marker, the camera is left where it is and its target is not
        // restricted.
        if (markerMap.size < 2) {
            return
        }

        val boundsBuilder = LatLngBounds.builder()
        for (key in markerMap.keys) {
            boundsBuilder.include(key.position)
        }
        val bounds = boundsBuilder.build()
        // Every key in markerMap came from viewModel.destinations, so reaching here with at least
        // two markers means index 0 exists. The first pin's size stands in for all pins when
        // padding the bounds.
        val markerPadding = calculateLatLngBoundsPadding(viewModel.destinations[0].pinId)
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, markerPadding)
        map.moveCamera(cameraUpdate)
        // Keeps the camera target inside the box around the markers, so panning cannot move the
        // centre beyond the outermost destinations.
        map.setLatLngBoundsForCameraTarget(bounds)
    }

    /**
     * Pads by three times the pin's larger side divided by scaledDensity. For example, a 48x64
     * bitmap at scaledDensity 2 gives widthDp 72 and heightDp 96, so it returns 96. It returns 20
     * when there is no context.
     */
    private fun calculateLatLngBoundsPadding(drawableId: Int): Int {
        val context = context ?: return 20

        val bitmap = BitmapFactory.decodeResource(context.resources, drawableId)
        val density = context.resources.displayMetrics.scaledDensity
        val scale = 3F
        val heightDp = bitmap.height / density * scale
        val widthDp = bitmap.width / density * scale

        return max(widthDp, heightDp).toInt()
    }
}
