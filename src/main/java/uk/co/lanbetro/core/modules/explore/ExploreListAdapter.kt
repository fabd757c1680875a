/*
 * Binds each waypoint pin to a list row that shows its title and at most one status icon. The icon
 * reflects the last audio status, trail completion from a TrailCompletionManager, and the nearby
 * place id, which callers set on the adapter. Theming for a row is applied once, when its holder
 * is created.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.theme.Theme

class ExploreListAdapter(
    context: Context,
    val waypoints: List<WaypointPin>
) : RecyclerView.Adapter<ExploreListAdapter.ViewHolder>() {

    /**
     * Changing these fields does not redraw rows by itself; the caller must notify the adapter.
     */
    var lastAudioStatus: AudioServiceStatus? = null
    var currentPlaceId: String? = null

    private val theme: Theme = Theme.getInstance()
    private val trailCompletionManager = TrailCompletionManager(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_explore_list, parent, false)
        return ViewHolder(view, theme)
    }

    override fun getItemCount() = waypoints.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val waypoint = waypoints.getOrNull(position) ?: return

        holder.titleLabel.text = waypoint.title

        // Playing beats completed, which beats nearby, so a completed place that is now playing
        // shows the playing icon.
        val indicatorResId: Int? = when {
            lastAudioStatus?.request?.bundleId == waypoint.identifier -> R.drawable.explore_list_playing
            trailCompletionManager.isPlaceCompletedForTrail(waypoint.identifier, waypoint.trailId) -> R.drawable.explore_completed
            currentPlaceId == waypoint.identifier -> R.drawable.explore_list_nearby
            else -> null
        }

        if (indicatorResId != null) {
            holder.indicatorImage.setImageResource(indicatorResId)
            holder.indicatorImage.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's layout space in every row.
            holder.indicatorImage.visibility = View.INVISIBLE
        }
    }

    class ViewHolder(itemView: View, theme: Theme) : RecyclerView.ViewHolder(itemView) {
        val indicatorImage: ImageView = itemView.findViewById(R.id.txt_waypoint_indicator)
        val titleLabel: TextView = itemView.findViewById(R.id.txt_waypoint_title)

        /**
         * Colour, font and tint are set once per holder, so binding does not repeat them.
         */
        init {
            theme.applyColorToTextView("general.ui_screen_body_text_color", titleLabel)
            theme.setFont("general.ui_screen_body_text_font", titleLabel)
            theme.applyTintToImage("general.ui_button_primary_normal_color", indicatorImage)
        }
    }
}
