/*
 * Shows each trail bundle as a card with an optional badge icon, title, summary, a combined
 * distance and time line, a waypoint count and, when the theme asks for it, a border coloured from
 * the trail. onCreateViewHolder inflates the card, applies themed colours and fonts once per
 * holder, and copies two theme flags into adapter fields. onBindViewHolder reads those fields for
 * every position. The card's stroke is reset to its layout values before any colour is applied, so
 * a recycled card does not keep the previous trail's border.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.Section
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.utils.ColorUtils

class TrailsIconBorderListAdapter(
    trails: List<TrailBundle>
) : BaseTrailsAdapter<TrailsIconBorderListAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()
    /**
     * Both flags stay false until the first holder is created. RecyclerView creates a holder
     * before binding it, so onBindViewHolder sees the theme values.
     */
    private var hideIcon = false
    private var borderUsesTrailColor = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgHeader)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val divider: View = view.findViewById(R.id.vDivider)
        val data: TextView = view.findViewById(R.id.txtData)
        val waypointCount: TextView = view.findViewById(R.id.txtWaypointCount)
        val card: MaterialCardView = view.findViewById(R.id.card)
        /**
         * Captured right after inflation, before any binding changes the card, so these stay the
         * layout's own stroke values for later resets.
         */
        val defaultStrokeColor = card.strokeColor
        val defaultStrokeWidth = card.strokeWidth
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_card_icon_border, parent, false)
        val holder = ViewHolder(view)

        holder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("general.ui_screen_heading_text_font", holder.title)
        holder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("general.ui_screen_body_text_font", holder.summary)
        holder.divider.setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
        holder.data.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        holder.waypointCount.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        theme.setFont("general.ui_screen_body_text_font", holder.summary)
        theme.setFont("general.ui_screen_secondary_text_font", holder.data)

        hideIcon = theme.getBoolean("modules.trails.card_hide_icon")
        borderUsesTrailColor = theme.getBoolean("modules.trails.use_trail_color_card_border")

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]

        // The icon appears only when the theme does not hide it and the badge file exists on disk;
        // otherwise GONE lets the layout reclaim the space.
        if (!hideIcon && trail.badgePath != null && trail.badgePath.exists()) {
            holder.image.visibility = View.VISIBLE
            imageLoader.load(trail.badgePath.absolutePath, holder.image, 0)
        } else {
            holder.image.visibility = View.GONE
        }

        holder.title.text = trail.title
        holder.summary.text = trail.summary
        // Null parts are dropped and empty strings are filtered out. For example, distance "3 km"
        // with timeTaken "" gives "3 km", both set give "3 km | 1 h", and neither gives empty
        // text.
        holder.data.text = listOfNotNull(trail.distance, trail.timeTaken).filter { it != "" }.joinToString(" | ")
        holder.waypointCount.text = trail.wayPoints.size.toString()

        if (borderUsesTrailColor) {
            // The section's map trail colour takes priority over the trail's own primaryColor. If
            // there is neither, the layout's stroke is restored.
            holder.card.strokeColor = holder.defaultStrokeColor
            holder.card.strokeWidth = holder.defaultStrokeWidth
            val section = Section.relatedSection(trail)

            if (section != null) {
                val color = theme.getColor(section, "modules.map.trail_color")
                holder.card.strokeColor = color
                // The 2 dp border is converted to pixels by the theme and truncated to Int, the
                // unit strokeWidth expects.
                holder.card.strokeWidth = theme.dpToPixels(holder.card.context, 2).toInt()
            } else {
                run {
                    trail.primaryColor?.let {
                        val color = ColorUtils.parseColor(it)
                        holder.card.strokeColor = color
                        holder.card.strokeWidth = theme.dpToPixels(holder.card.context, 2).toInt()
                    }
                }
            }
        }

    }
}
