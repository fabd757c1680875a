/*
 * Shows the visible waypoint pins from the shared explore view model as a vertical list and keeps
 * the rows current through local broadcasts. setupContentLayout builds the adapter and sends row
 * taps to viewModel.showInfo, while the three receivers push new audio status or the current place
 * id into that adapter and redraw it. Receivers are registered in onResume and removed in onPause,
 * so updates arrive only while the fragment is resumed, and each depends on the adapter existing
 * first.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.services.LocationService

class ExploreListFragment : BaseFragment() {

    private lateinit var listAdapter: ExploreListAdapter

    private val viewModel: ExploreViewModel by activityViewModels()

    /**
     * Reads the status from the bound audio service rather than from the intent; with no bound
     * service the adapter keeps its previous status and is not redrawn.
     */
    private val audioUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            audioServiceBridge.boundService?.status()?.run {
                listAdapter.lastAudioStatus = this
                listAdapter.notifyDataSetChanged()
            }
        }
    }

    private val locationUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.run {
                // Missing extras default to 0.0, so an intent without coordinates is treated as a
                // fix at 0,0.
                val lat = getDoubleExtra(LocationService.LOCATION_UPDATE_LATITUDE_EXTRA, 0.0)
                val lon =
                    getDoubleExtra(LocationService.LOCATION_UPDATE_LONGITUDE_EXTRA, 0.0)
                // A null result from currentPlace sets currentPlaceId to null, clearing any
                // highlighted place.
                listAdapter.currentPlaceId = viewModel.currentPlace(lat, lon)?.bundleId
                listAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Carries no data; it only forces every row to rebind.
     */
    private val trailUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            listAdapter.notifyDataSetChanged()
        }
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // set up the recycler view

        if (contentView == null) return

        context?.run {

            // The pin list is read only once here, so later data source changes don't reach this
            // adapter, and a null data source gives an empty list.
            val mapListDataSource = viewModel.dataSource.value
            val waypointPins = mapListDataSource?.visibleWaypointPins() ?: emptyList()

            listAdapter = ExploreListAdapter(this, waypointPins)

            contentView.findViewById<RecyclerView>(R.id.recycler_view).apply {
                layoutManager = LinearLayoutManager(this@run)
                adapter = listAdapter

                addOnItemTouchListener(
                    RecyclerTouchListener(
                        this@run,
                        object : RecyclerTouchListener.RecyclerItemClickListener {
                            override fun onClick(view: View, position: Int) {
                                // Positions outside the adapter's list, such as -1, are ignored
                                // instead of throwing.
                                val pin = listAdapter.waypoints.getOrNull(position) ?: return
                                viewModel.showInfo(pin)
                            }
                        }
                    )
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        context?.run {
            val manager = LocalBroadcastManager.getInstance(this)
            manager.registerReceiver(
                audioUpdateReceiver,
                IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE")
            )
            manager.registerReceiver(
                locationUpdateReceiver,
                IntentFilter(LocationService.LOCATION_UPDATE_EVENT)
            )
            manager.registerReceiver(
                trailUpdateReceiver,
                IntentFilter(TrailCompletionManager.TRAIL_UPDATED_BROADCAST)
            )
        }
    }

    override fun onPause() {
        super.onPause()
        context?.run {
            val manager = LocalBroadcastManager.getInstance(this)
            manager.unregisterReceiver(audioUpdateReceiver)
            manager.unregisterReceiver(locationUpdateReceiver)
            manager.unregisterReceiver(trailUpdateReceiver)
        }
    }

    /**
     * Seeds the audio status as soon as the service connects, before any audio broadcast;
     * listAdapter must already be set by setupContentLayout.
     */
    override fun onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart()
        listAdapter.lastAudioStatus = audioServiceBridge.boundService?.status()
        listAdapter.notifyDataSetChanged()
    }

    override fun getContentLayout(): Int = R.layout.fragment_explore_list
}
