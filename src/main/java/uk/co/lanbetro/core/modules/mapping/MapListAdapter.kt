/*
 * Shows a list of map rows in a RecyclerView, using a section-heading layout for heading rows and
 * a standard item layout for all other rows. The row list can be swapped through reloadRows.
 * getItemViewType passes each row type's ordinal to onCreateViewHolder, which inflates the
 * matching layout. onCreateViewHolder also applies theme fonts and colours once per holder.
 * onBindViewHolder then fills in text, images and visibility for each row position.
 */
package uk.co.lanbetro.core.modules.mapping

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

class MapListAdapter(
    var rows: List<MapListRowData>,
    val trail: TrailBundle
) : RecyclerView.Adapter<MapListAdapter.ViewHolder>() {

    /**
     * Three of the views are nullable because findViewById returns null when the inflated layout
     * lacks that id, and the safe calls in binding then skip them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heroImageView: ImageView? = view.findViewById(R.id.img_hero)
        val titleLabel: TextView = view.findViewById(R.id.txt_title)
        val descriptionLabel: TextView? = view.findViewById(R.id.txt_description)
        val heroLabel: TextView? = view.findViewById(R.id.txt_hero)
    }

    /**
     * Updates the rows data and refreshes the list.
     */
    fun reloadRows(rows: List<MapListRowData>) {
        this.rows = rows
        // Without a diff, every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is the row type's ordinal from getItemViewType, so only SECTION_HEADING uses
        // the section layout.
        val view: View = when (viewType) {
            MapListRowType.SECTION_HEADING.ordinal -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_map_list_section, parent, false)
            }
            else -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_map_list, parent, false)
            }
        }

        // Styling happens at creation, not bind, so recycled holders keep their styling, and theme
        // changes don't reach holders that already exist.
        val theme = Theme.getInstance()
        val holder = ViewHolder(view)

        // Configure fonts and colors
        if (viewType == MapListRowType.SECTION_HEADING.ordinal) {
            theme.applyColorToTextView("general.ui_screen_heading_text_color", holder.titleLabel)
            theme.setFont("general.ui_screen_heading_text_font", holder.titleLabel)
        } else {
            theme.applyColorToTextView("general.ui_screen_primary_text_color", holder.titleLabel)
            theme.setFont("general.ui_screen_primary_text_font", holder.titleLabel)
        }

        holder.descriptionLabel?.let {
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", it)
            theme.setFont("general.ui_screen_body_text_font", it)
        }

        holder.heroLabel?.let {
            // Theme waypoint color first, then the trail's secondary color
            var color: Int? = null

            // Any exception from the theme lookup or colour parse leaves color null, so the label
            // keeps its layout colour.
            try {
                if (theme.has("modules.map.trail_list_waypoint_color")) {
                    color = theme.getColor("modules.map.trail_list_waypoint_color")
                } else if (trail.secondaryColor != null) {
                    color = ColorUtils.parseColor(trail.secondaryColor)
                }
            } catch (e: Exception) { }

            color?.let { c -> it.setTextColor(c) }
            theme.setFont("modules.map.trail_list_waypoint_font", it)

            if (theme.has("modules.map.trail_list_waypoint_text_offset")) {
                val offset = theme.getInt("modules.map.trail_list_waypoint_text_offset")
                // The sign picks the side: -4 pads the bottom by 4dp in pixels, and +4 pads the
                // top, so 0 sets zero top padding.
                if (offset < 0) {
                    it.setPadding(0, 0, 0, theme.dpToPixels(it.context, abs(offset)))
                } else {
                    it.setPadding(0, theme.dpToPixels(it.context, abs(offset)), 0, 0)
                }
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]

        holder.titleLabel.text = row.title

        // Each branch sets visibility because recycled holders keep the previous row's state.
        // INVISIBLE keeps the image's space, while GONE below collapses empty labels.
        if (row.image != null) {
            holder.heroImageView?.setImageBitmap(row.image)
            holder.heroImageView?.visibility = View.VISIBLE
        } else {
            holder.heroImageView?.visibility = View.INVISIBLE
        }

        if (row.description != null) {
            holder.descriptionLabel?.text = row.description
            holder.descriptionLabel?.visibility = View.VISIBLE
        } else {
            holder.descriptionLabel?.visibility = View.GONE
        }

        if (row.heroLabel != null) {
            holder.heroLabel?.text = row.heroLabel
            holder.heroLabel?.visibility = View.VISIBLE
        } else {
            holder.heroLabel?.visibility = View.GONE
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal must match the comparisons in onCreateViewHolder, so reordering the enum
        // changes the view types.
        return rows[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }
}
