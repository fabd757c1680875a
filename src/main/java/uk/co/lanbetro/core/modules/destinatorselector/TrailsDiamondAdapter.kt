/*
 * RecyclerView adapter that shows trails as cards built around a DiamondView. Each view holder is
 * styled once with fonts and colours when it is created. Each bind fills in the trail's text and
 * then re-colours the card from the trail's badge groups. The holder records the layout's default
 * colours so that every bind can reset them before applying badge colours, because recycled views
 * keep colours from earlier trails. When the theme selects the pentagon variant, the shape is
 * switched at creation and the waypoint icon is chosen per bind by background brightness.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.trails.DiamondView
import uk.co.lanbetro.core.modules.trails.DiamondViewShape

internal class TrailsDiamondAdapter(trails: List<TrailBundle>) : BaseTrailsAdapter<TrailsDiamondAdapter.ViewHolder>(trails) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_card_diamond, parent, false)
        val viewHolder = ViewHolder(view)

        viewHolder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("modules.trails.card_title_font", viewHolder.title)
        viewHolder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("modules.trails.card_summary_font", viewHolder.summary)

        theme.setFont("modules.trails.card_detail_font", viewHolder.waypointCount)
        theme.setFont("modules.trails.card_detail_font", viewHolder.distance)
        theme.setFont("modules.trails.card_detail_font", viewHolder.time)

        // has() is checked before getString, so a theme without card_variant keeps the default
        // diamond shape and padding.
        if (theme.has("modules.trails.card_variant") && theme.getString("modules.trails.card_variant") == "pentagon") {
            viewHolder.diamond.shape = DiamondViewShape.PENTAGON
            viewHolder.diamond.padding = 10f
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]

        // Set trail bundle data
        holder.title.text = trail.getTitle()
        holder.summary.text = trail.getSummary()
        holder.waypointCount.text = trail.getWayPoints().size.toString()
        holder.distance.text = trail.getDistance()
        holder.time.text = trail.getTimeTaken()

        // Trail badge group theming
        holder.diamond.diamondColor = holder.defaultDiamondColor
        holder.waypointCount.setTextColor(holder.defaultWaypointCountColors)
        holder.distance.setTextColor(holder.defaultDistanceColors)
        holder.time.setTextColor(holder.defaultTimeColors)
        // Badge groups are applied in list order, so when several define a colour the last one
        // wins.
        for (badgeFilename in trail.getBadgeGroups()) {
            // Set the diamond colour
            val diamondColourFilename = "sections.${badgeFilename}.trail_color"
            if (theme.has(diamondColourFilename)) {
                holder.diamond.diamondColor = theme.getColor(diamondColourFilename)
            }

            // Set waypoint font color
            val waypointFontFilename = "sections.${badgeFilename}.waypoint_font_color"
            if (theme.has(waypointFontFilename)) {
                for (textView in listOf(holder.waypointCount, holder.distance, holder.time)) {
                    theme.applyColorToTextView(waypointFontFilename, textView)
                }
            }
        }
        // If we're using the pentagon template, swap the pentagon icon depending on the brightness
        // of the chosen background
        if (theme.has("modules.trails.card_variant") && theme.getString("modules.trails.card_variant") == "pentagon") {
            // Defaults to dark. Below API 26 Color.valueOf is unavailable, so the dark icon is
            // always used there.
            var filenameColorTerm = "dark"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val currentColor = Color.valueOf(holder.diamond.diamondColor)
                // Weighted brightness on channels from 0 to 1: pure red gives 0.299, which is
                // below 0.5, so the light icon is chosen, while white gives 1.0 and keeps dark.
                val colorBrightness = (currentColor.red() * 299 + currentColor.green() * 587 + currentColor.blue() * 114) / 1000
                if (!(colorBrightness >= 0.5)) filenameColorTerm = "light"
            }
            val waypointIndicatorFilename = "pentagon_${filenameColorTerm}"
            holder.waypointIndicator.setImageResource(
                theme.getDrawableResourceFromFilename(holder.waypointIndicator.context, waypointIndicatorFilename)
            )
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val waypointCount: TextView = view.findViewById(R.id.txtWaypointCount)
        val distance: TextView = view.findViewById(R.id.txtDistance)
        val time: TextView = view.findViewById(R.id.txtTime)
        val diamond: DiamondView = view.findViewById(R.id.diamondView)
        val waypointIndicator: ImageView = view.findViewById(R.id.img_waypoint_indicator)
        /**
         * Captured at construction, before any bind changes them, so they hold the layout's
         * original colours for resetting.
         */
        val defaultDiamondColor = diamond.diamondColor
        val defaultWaypointCountColors = waypointCount.textColors
        val defaultDistanceColors = distance.textColors
        val defaultTimeColors = time.textColors
    }
}
