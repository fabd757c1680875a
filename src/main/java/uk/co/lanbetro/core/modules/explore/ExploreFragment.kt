package uk.co.lanbetro.core.modules.explore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.audio.AudioMiniPlayerFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.theme.Theme

class ExploreFragment : BaseFragment() {

    // region Private Properties & Lifecycle
    private val viewModel: ExploreViewModel by activityViewModels()

    private lateinit var exploreTitle: String

    private var job: Job? = null

    // Bottom Sheet
    private lateinit var bottomSheet: LinearLayout
    private lateinit var bottomSheetTitle: TextView
    private lateinit var bottomSheetActions: LinearLayout
    private var currentBottomSheetPlaceId: String? = null
    private val audioPlayerFragmentTags = mutableListOf<String>()
    /**
     * Set while the clear and add transactions are pending, and reset only once the sheet is
     * shown. While it is set, any further showActionsList call is dropped, not queued.
     */
    private var constructingActionsList = false
    // endregion

    // region Internal Properties & Lifecycle
    override fun getContentLayout(): Int = R.layout.fragment_explore
    // endregion

    // region Private Overrides
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Exit if we don't have a content view to inflate
        contentView ?: return

        // Setup view pager
        contentView.findViewById<ViewPager2>(R.id.viewpager).apply {
            adapter = ExploreAdapter(this@ExploreFragment)
            // Disable swiping between tabs
            isUserInputEnabled = false
        }

        // Setup tab layout
        TabLayoutMediator(
            contentView.findViewById(R.id.tab_layout),
            contentView.findViewById(R.id.viewpager)
        ) { tab, position ->
            tab.text = if (position == 0) "Map" else "List"
        }.attach()

        // Bottom Sheet
        bottomSheet = contentView.findViewById(R.id.bottom_sheet)
        // bottomSheet must be assigned before this call. The sheet stays hidden until
        // autoShowBottomSheet or showActionsList shows it.
        closeBottomSheet()
        bottomSheetActions = contentView.findViewById(R.id.bottom_sheet_actions)
        bottomSheetTitle = contentView.findViewById(R.id.bottom_sheet_title)
        contentView.findViewById<ImageButton>(R.id.bottom_sheet_close).visibility = View.GONE

        // Setup options menu
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup data source
        context?.run {
            // Generate list of trails (primary must be first in this list)
            val trails: List<TrailBundle> = getArgumentStringList(TRAIL_BUNDLE_IDS_ARG)
                .mapNotNull { trailIdentifier ->
                    LanbeTroBundleManager.getBundle(
                        this,
                        trailIdentifier,
                        "Trails",
                        null,
                        TrailBundle::class.java
                    )
                }

            // Generate list of all trail place IDs
            val trailPlaceIds: List<String> = trails
                .flatMap { it.placeIdsWithLinkedWaypoints.toList() }

            // Additional places come first, followed by the trail places
            val placeIds: Set<String> =
                ((getArgumentStringList(PLACE_BUNDLE_IDS_ARG)?.toList() ?: emptyList()) + trailPlaceIds)
                    .toSet()

            // Generate list of place content
            val places: List<PageBundle> = placeIds.mapNotNull { placeId ->
                LanbeTroBundleManager.getBundle(
                    this@run,
                    placeId,
                    "PageBundles",
                    "place",
                    PageBundle::class.java
                )
            }

            // Set data source
            exploreTitle = trails.getOrNull(0)?.title ?: "Trail"
            val filter: MapListFilter = ExploreMapListFilter()
            val style = MapStyle.fromTheme(Theme.getInstance())
            val datasource = ExploreDataSource(this, trails, places, filter, style)
            viewModel.setDataSource(datasource)
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.title = exploreTitle

        // Start listening for audio service updates
        context?.let {
            // Registered in onResume and unregistered in onPause, so sheet updates arrive only
            // while resumed. The autoShowBottomSheet call below catches changes missed while
            // paused.
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(audioUpdateReceiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        }

        // Show bottom sheet if a place is playing
        autoShowBottomSheet()
    }

    override fun onPause() {
        super.onPause()

        // Stop listening for audio service updates
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .unregisterReceiver(audioUpdateReceiver)
        }
    }

    override fun onStart() {
        super.onStart()

        // Collected from onStart to onStop, and also cancelled with the view lifecycle scope.
        // Events sent while stopped are not handled by this collector.
        job = viewModel.eventsFlow
            .onEach { event ->
                when (event) {
                    is ExploreViewModel.Event.ShowActionsList -> {
                        showActionsList(event.waypointPin)
                    }
                    is ExploreViewModel.Event.PlayPrimaryAudio -> {
                        playPrimaryAudio(event.waypointPin)
                    }
                    is ExploreViewModel.Event.ShowInfo -> {
                        showInfo(event.pin)
                    }
                    else -> {}
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onStop() {
        super.onStop()
        job?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_explore, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Exit if no trails in trail mode
        val primaryTrail =
            viewModel.dataSource.value?.primaryTrail()?.bundleId
                ?: return

        // Check if this is the active trail
        context?.let {
            // Exactly one of pause and continue is visible, depending on whether this trail is the
            // active one.
            val active = TrailCompletionManager(it).activeTrail() == primaryTrail

            // Set visibility of menu items based on active trail
            menu.findItem(R.id.action_pause_trail).isVisible = active
            menu.findItem(R.id.action_continue_trail).isVisible = !active
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Exit if have no context and trail ID
        val context = context ?: return false
        val trailCompletionManager = TrailCompletionManager(context)
        val trail = viewModel.dataSource.value?.primaryTrail()?.bundleId
            ?: return super.onOptionsItemSelected(item)

        // Track whether the trail was updated to perform the correct callbacks
        var trailUpdated = false

        when (item.itemId) {
            R.id.action_reset_trail -> {
                // The queue is cleared, completion is reset, and then the trail is started again,
                // so a reset leaves the trail active.
                audioServiceBridge.boundService?.clearQueue()
                trailCompletionManager.resetTrail(trail)
                trailCompletionManager.startTrail(trail)
                trailUpdated = true
            }
            R.id.action_pause_trail -> {
                trailCompletionManager.stopTrail()
                trailUpdated = true
            }
            R.id.action_continue_trail -> {
                trailCompletionManager.startTrail(trail)
                trailUpdated = true
            }
        }

        // Update activity menu and broadcast trail changed update if the trail was updated
        if (trailUpdated) {
            // Update activity menu
            activity?.invalidateOptionsMenu()

            // Broadcast trail changed update
            this@ExploreFragment.context?.let {
                LocalBroadcastManager.getInstance(it)
                    .sendBroadcast(Intent(TrailCompletionManager.TRAIL_UPDATED_BROADCAST))
            }

            // Inform view model that the trail has changed
            viewModel.trailUpdated()
        }

        // True only when one of the three trail actions ran. Any other item returns false.
        return trailUpdated
    }

    private fun showBottomSheet() {
        bottomSheet.visibility = View.VISIBLE
    }

    private fun closeBottomSheet() {
        bottomSheet.visibility = View.GONE
    }
    // endregion

    // region Private Overrides
    override fun onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart()

        // Show bottom sheet if a place is playing
        autoShowBottomSheet()
    }
    // endregion

    // region Private Bottom Sheet
    private fun autoShowBottomSheet() {
        // With no bound service or no current request, nothing matches and the sheet is closed. It
        // is shown only when the playing bundleId equals a visible pin's identifier.
        val status = audioServiceBridge.boundService?.status()
        var sheetShown = false
        status?.request?.let { playbackRequest ->
            (viewModel.dataSource.value?.visibleWaypointPins())?.find { visiblePin ->
                visiblePin.identifier == playbackRequest.bundleId
            }?.let { waypointPin ->
                // Show associated actions on the bottom sheet
                showActionsList(waypointPin)
                sheetShown = true
            }
        }

        // Hide bottom sheet if no sheet was shown
        if (!sheetShown) {
            // Hide the bottom sheet
            closeBottomSheet()
        }
    }

    private fun showActionsList(waypointPin: WaypointPin) {
        // Exit if already preparing this actions list
        if (bottomSheet.visibility == View.VISIBLE && currentBottomSheetPlaceId == waypointPin.identifier) {
            return
        } else if (constructingActionsList) {
            return
        }

        // Update flag to show we're constructing this list
        constructingActionsList = true

        // Ignore action if we can't find the place, and leave the list free for the next request
        viewModel.dataSource.value?.placeBundle(waypointPin)
            ?.let { place ->
                // Keep track of the place being prepared and update its title
                currentBottomSheetPlaceId = place.bundleId
                // The title changes at once, before the old actions are cleared.
                bottomSheetTitle.text = waypointPin.title

                // Clear current actions list
                clearBottomSheet {
                    var showViewInfo = false
                    // showViewInfo is read inside runOnCommit, so it is set before commit is
                    // called.
                    childFragmentManager.beginTransaction().apply {
                        // Add Play and Pause buttons
                        viewModel.dataSource.value?.placeBundle(
                            waypointPin
                        )
                            ?.contentItems?.let { content ->
                                // Add audio players
                                content.filter { it.type == ContentType.AUDIO }.forEach {
                                    addAudioPlayerToBottomSheet(place, it, this)
                                }

                                // Add a view info button if this place has additional content
                                showViewInfo = content.any { it.type != ContentType.AUDIO }
                            }

                        // An empty transaction has nothing to wait for, so the same finishing
                        // steps run directly in the else branch.
                        if (!isEmpty) {
                            // Finalise all changes then show the bottom sheet
                            runOnCommit {
                                // The button is added only after the player fragments commit.
                                // Their views are then already in bottomSheetActions, so the
                                // button is appended below them.
                                if (showViewInfo) {
                                    addViewInfoButtonToBottomSheet(waypointPin)
                                }

                                showBottomSheet()
                                constructingActionsList = false
                            }

                            // Commit all changes to the fragment manager
                            commit()
                        } else {
                            if (showViewInfo) {
                                addViewInfoButtonToBottomSheet(waypointPin)
                            }

                            showBottomSheet()
                            constructingActionsList = false
                        }
                    }
                }
            } ?: run { constructingActionsList = false }
    }

    private fun playPrimaryAudio(waypointPin: WaypointPin) {
    }

    private fun showInfo(pin: Pin) {
        val context = context ?: return

        // Do not open the page if the activity is finishing
        val activity = activity
        // A null activity does not stop the launch; only a finishing one does.
        if (activity != null && activity.isFinishing) {
            return
        }

        // Open activity
        val intent = Intent(context, RichContentActivity::class.java)
        intent.putExtra(
            "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID",
            pin.identifier
        )
        startActivity(intent)
    }

    private fun addAudioPlayerToBottomSheet(
        place: PageBundle,
        contentItem: ContentItem,
        transaction: FragmentTransaction
    ) {
        // Create the audio player
        val request = AudioPlaybackRequest.forPlace(place, contentItem)
        val fragment = AudioMiniPlayerFragment.newInstance(request, true, false)

        // Add to transaction
        val tag = nextTagForBottomSheet()
        transaction.add(R.id.bottom_sheet_actions, fragment, tag)
        audioPlayerFragmentTags.add(tag)
    }

    private fun addViewInfoButtonToBottomSheet(pin: Pin) {
        val context = context ?: return

        // Add info button
        Button(context).apply {
            text = Localiser.stringForIdentifier("WaypointBottomSheetViewInfo")
            Theme.getInstance().themeButton(this, null)
            setOnClickListener {
                showInfo(pin)
            }
        }.also {
            val buttonParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = Theme.getInstance().dpToPixels(context, 10)
                marginStart = 0
                marginEnd = 0
            }

            bottomSheetActions.addView(it, buttonParams)
        }
    }

    private fun nextTagForBottomSheet(): String {
        // Tags are decimal counters: the last tag plus one, or "0" when the list is empty. For
        // example, tags ["0", "1", "2"] give "3". They restart at "0" after clearBottomSheet
        // empties the list, and every tag must parse as an Int or toInt throws.
        return (audioPlayerFragmentTags.lastOrNull()?.toInt()?.plus(1) ?: 0).toString()
    }

    private fun clearBottomSheet(cleared: () -> Unit) {
        // Remove the current audio players and info buttons
        childFragmentManager.beginTransaction().apply {
            // Remove all audio player fragments
            audioPlayerFragmentTags.forEach { tag ->
                childFragmentManager.findFragmentByTag(tag)?.let {
                    // We have this fragment so remove it
                    remove(it)
                }
            }

            // Clear audio player fragment tags
            audioPlayerFragmentTags.clear()

            // The button removal and the callback wait for the fragment removals to commit. The
            // next transaction in showActionsList therefore starts only after the old players are
            // gone. The tag list is already empty here, so new players reuse tags from "0".
            if (!isEmpty) {
                // Finalise layout changes
                runOnCommit {
                    // Remove all views added with addViewInfoButtonToBottomSheet
                    bottomSheetActions.children.filter { it is Button }.toList().forEach {
                        bottomSheetActions.removeView(it)
                    }
                    cleared()
                }

                commit()
            } else {
                // Remove all views added with addViewInfoButtonToBottomSheet
                bottomSheetActions.children.filter { it is Button }.toList().forEach {
                    bottomSheetActions.removeView(it)
                }

                // Finalise layout changes
                cleared()
            }
        }
    }
    // endregion Private Bottom Sheet

    // region Nested Objects
    /**
     * Shows or hides the bottom sheet when the audio service reports an update
     */
    private val audioUpdateReceiver = object : BroadcastReceiver() {
        // autoShowBottomSheet re-evaluates the sheet on each update, so it may hide the sheet as
        // well as show it.
        override fun onReceive(context: Context, intent: Intent) {
            autoShowBottomSheet()
        }
    }
    // endregion

    // region Companion
    companion object {
        /**
         * The first trail ID in this list is treated as the primary trail.
         */
        const val TRAIL_BUNDLE_IDS_ARG = "TRAIL_BUNDLEIDS_ARG"
        const val PLACE_BUNDLE_IDS_ARG = "PLACE_BUNDLEIDS_ARG"
    }
    // endregion
}
