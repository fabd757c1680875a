/*
 * Shows each trail bundle as a card with an optional badge icon, title, summary, a combined
 * distance and time line and a waypoint count. Holders are styled from the theme once at creation,
 * where the icon-hiding flag is also read into a field. Binding then only fills in the per-trail
 * content.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.TrailBundle

class TrailsIconListAdapter(
    trails: List<TrailBundle>,
    private val primaryTrailId: String?
) : BaseTrailsAdapter<TrailsIconListAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()
    /**
     * Stays false until a holder is created, and binding always follows creation, so the theme
     * value is in place when onBindViewHolder reads it.
     */
    private var hideIcon = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgHeader)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val divider: View = view.findViewById(R.id.vDivider)
        val data: TextView = view.findViewById(R.id.txtData)
        val waypointCount: TextView = view.findViewById(R.id.txtWaypointCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_card_icon, parent, false)
        val holder = ViewHolder(view)

        holder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("general.ui_screen_heading_text_font", holder.title)
        holder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("general.ui_screen_body_text_font", holder.summary)
        holder.divider.setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
        holder.data.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        holder.waypointCount.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        theme.setFont("general.ui_screen_body_text_font", holder.summary)

        hideIcon = theme.getBoolean("modules.trails.card_hide_icon")

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]

        // The icon is hidden when badgePath is null, when the file is missing on disk, or when the
        // theme flag is set.
        if (!hideIcon && trail.badgePath != null && trail.badgePath.exists()) {
            holder.image.visibility = View.VISIBLE
            imageLoader.load(trail.badgePath.absolutePath, holder.image, 0)
        } else {
            holder.image.visibility = View.GONE
        }

        holder.title.text = trail.title
        holder.summary.text = trail.summary
        // For example, distance "2 km" and timeTaken "45 min" become "2 km | 45 min", while a null
        // or empty part is left out along with its separator.
        holder.data.text = listOfNotNull(trail.distance, trail.timeTaken).filter { it != "" }.joinToString(" | ")
        holder.waypointCount.text = trail.wayPoints.size.toString()
    }
}
