/*
 * Lists premium content bundles first, then trails, all in one card layout. onCreateViewHolder
 * styles each holder and copies theme flags into adapter fields. It also creates
 * trailCompletionManager. onBindViewHolder reads those fields, so binding depends on at least one
 * holder having been created first. Bundle rows and trail rows share holders, so each bind sets
 * the visibility of the views the other row type changes.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import java.io.File

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PremiumContentBundle
import uk.co.lanbetro.core.model.PremiumContentManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

class TrailsThreeAdapter(trails: List<TrailBundle>, private val showPremiumStatus: Boolean = false) :
    BaseTrailsAdapter<TrailsThreeAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()
    /**
     * Read from Theme.getInstance() when the adapter is built, not in onCreateViewHolder like the
     * other flags.
     */
    private val addFilterTags: Boolean = Theme.getInstance().getBoolean("modules.trails.trail_filter_tags")
    private val tagPopulator: TrailFilterTagPopulator = TrailFilterTagPopulator()
    /**
     * Passed to the tag populator. It is null when the theme turns resizing off, otherwise 24.
     */
    private var filterTagsSize: Int? = null
    /**
     * Joins the parts of the detail line. The theme may replace this default.
     */
    private var trailDetailSeparator: String = ", "
    private var showWaypointCount = false
    private var showPremiumStatusOnDetailLine = false
    private var showCompletedIndicator = false
    private var showActiveTrail = false
    private var useTrailColorCardBorder = false
    private var useTrailColorTitle = false
    private var useTrailColorWaypointTotal = false
    private var useTrailColorPremiumBought = false
    /**
     * Reading this before any onCreateViewHolder call throws, because onBindViewHolder uses it
     * without a check.
     */
    private lateinit var trailCompletionManager: TrailCompletionManager

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val card: MaterialCardView = view.findViewById(R.id.lyt_trail_card)
        val heroImage: ImageView = view.findViewById(R.id.img_trail_hero)
        val title: TextView = view.findViewById(R.id.txt_trail_title)
        val detail: TextView = view.findViewById(R.id.txt_trail_detail)
        val summary: TextView = view.findViewById(R.id.txt_trail_summary)
        val tagsContainer: LinearLayout = view.findViewById(R.id.lyt_tags)
        val waypointTotalIndicator: ImageView = view.findViewById(R.id.img_waypoint_total_indicator)
        val waypointTotal: TextView = view.findViewById(R.id.txt_waypoint_total)
        val premiumStatus: TextView = view.findViewById(R.id.txt_premium)
        val trailBundleIndicator: ImageView = view.findViewById(R.id.img_trail_bundle_indicator)
        val trailCompletedIndicator: ImageView = view.findViewById(R.id.img_trail_completed)
        val trailPaused: TextView = view.findViewById(R.id.txt_trail_paused)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val viewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trail_card_three, parent, false))

        // A new manager replaces the previous one each time a holder is created.
        trailCompletionManager = TrailCompletionManager(viewHolder.itemView.context)

        // Title
        viewHolder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        viewHolder.title.isAllCaps = theme.getBoolean("modules.trails.card_title_all_caps")
        theme.setFont("modules.trails.card_title_font", viewHolder.title)

        // Detail
        viewHolder.detail.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("modules.trails.card_detail_font", viewHolder.detail)

        // Summary
        viewHolder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        // Check for optional card summary font
        if (theme.has("modules.trails.card_summary_font")) {
            theme.setFont("modules.trails.card_summary_font", viewHolder.summary)
        } else {
            theme.setFont("modules.trails.card_detail_font", viewHolder.summary)
        }
        // Card border
        if (theme.has("modules.trails.card_border")) {
            viewHolder.card.strokeColor = theme.getColor("modules.trails.card_border")
            viewHolder.card.strokeWidth = theme.dpToPixels(viewHolder.card.context, 2)
        }
        // Detail separator
        if (theme.has("modules.trails.detail_separator")) {
            trailDetailSeparator = theme.getString("modules.trails.detail_separator")
        }
        // Waypoint count
        showWaypointCount = theme.getBoolean("modules.trails.card_show_waypoint_total")
        // This sets the starting visibility only. Trail binds show the views again after a bundle
        // row on the same holder has hidden them.
        if (showWaypointCount) {
            viewHolder.waypointTotal.visibility = View.VISIBLE
            viewHolder.waypointTotalIndicator.visibility = View.VISIBLE
            theme.setFont("modules.trails.card_waypoint_total_font", viewHolder.waypointTotal)
            theme.applyColorToTextView("modules.trails.card_waypoint_total_font_color", viewHolder.waypointTotal)
        } else {
            viewHolder.waypointTotal.visibility = View.GONE
            viewHolder.waypointTotalIndicator.visibility = View.GONE
        }
        // Filter tags
        if (!addFilterTags) {
            viewHolder.tagsContainer.visibility = View.GONE
        }
        // Premium status
        showPremiumStatusOnDetailLine = theme.getBoolean("modules.trails.card_premium_use_detail_line")
        // The separate premium badge is hidden when premium status is off, or when the status goes
        // on the detail line instead.
        if (!showPremiumStatus || showPremiumStatusOnDetailLine) {
            viewHolder.premiumStatus.visibility = View.GONE
            viewHolder.trailBundleIndicator.visibility = View.GONE
        } else {
            theme.applyColorToView("modules.premium.card_price_background", viewHolder.premiumStatus)
            theme.applyColorToTextView("modules.premium.card_price_text_color", viewHolder.premiumStatus)
            theme.setFont("modules.premium.card_price_font", viewHolder.premiumStatus)
            theme.applyTintToImage("colors.accent", viewHolder.trailBundleIndicator)
        }

        // Filter tags are resized unless the theme turns resizing off
        if (theme.getBoolean("modules.trails.trail_filter_tags_no_resize")) {
            filterTagsSize = null
        } else {
            filterTagsSize = 24
        }

        // Color indicator for trail completed
        showCompletedIndicator = theme.getBoolean("modules.trails.show_completed_indicator")

        // Background color for active trail
        showActiveTrail = theme.getBoolean("modules.trails.show_active_trail")

        // These trail-colour flags take effect during bind, and only for trails that have a
        // primaryColor.
        useTrailColorCardBorder = theme.getBoolean("modules.trails.use_trail_color_card_border")
        useTrailColorTitle = theme.getBoolean("modules.trails.use_trail_color_card_title")
        useTrailColorWaypointTotal = theme.getBoolean("modules.trails.use_trail_color_card_waypoint_total")
        useTrailColorPremiumBought = theme.getBoolean("modules.trails.use_trail_color_card_premium_bought")

        // Paused text
        viewHolder.trailPaused.text = Localiser.stringForIdentifier("TrailCardPaused")
        // The paused label's text and style are fixed per holder. Whether it shows is decided on
        // each trail bind.
        theme.applyToTextView(
            viewHolder.trailPaused,
            "general.ui_screen_secondary_text_font",
            "general.ui_screen_secondary_text_color"
        )

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get the position and check whether it is a trail bundle or trail
        val dataRow = bundles.getOrNull(position)
        if (dataRow is PremiumContentBundle) {
            // Display trail bundle
            holder.title.text = dataRow.title
            // The !! throws if the localiser returns null for this identifier.
            holder.detail.text = String.format(Localiser.stringForIdentifier("PremiumBundleTourCount")!!, dataRow.tourCount)
            holder.summary.text = dataRow.description
            // Show image
            if (File(dataRow.iconPath).exists()) {
                // A missing icon file falls back to the missing_icon drawable.
                imageLoader.load(dataRow.iconPath, holder.heroImage, R.drawable.missing_icon)
            } else {
                holder.heroImage.setImageResource(R.drawable.missing_icon)
            }
            // Hide waypoint indicator and count
            holder.waypointTotal.visibility = View.GONE
            // Bundles have no waypoints, so the count and its indicator are hidden.
            holder.waypointTotalIndicator.visibility = View.GONE
            // Show trail bundle indicator
            holder.trailBundleIndicator.visibility = View.VISIBLE
            // Display purchased status, or price
            holder.premiumStatus.text =
                if (dataRow.purchased) Localiser.stringForIdentifier("PremiumBought") else dataRow.localePrice
            // Hide completed indicator
            holder.trailCompletedIndicator.visibility = View.GONE
            // Completion and pause apply only to trails, so both are hidden for bundles.
            holder.trailPaused.visibility = View.GONE
            // Filter tags belong to trails only
            holder.tagsContainer.visibility = View.GONE
            // Resets the background so a holder reused from the active trail does not keep the
            // active colour.
            if (showActiveTrail) {
                holder.card.setCardBackgroundColor(theme.getColor("modules.trails.card_background_color"))
            }
        } else {
            // Display trail
            val trail = trails[position - bundles.size]
            var trailPremiumStatus: String? = null
            var premiumBought = false
            // A non-premium trail shows "PremiumFree" and counts as bought. A premium trail shows
            // "PremiumBought" or its price, and "?" when there is no price. When showPremiumStatus
            // is false, the status stays null and premiumBought stays false.
            if (showPremiumStatus) {
                if (!PremiumContentManager.isTrailPremium(trail)) {
                    trailPremiumStatus = Localiser.stringForIdentifier("PremiumFree")
                    premiumBought = true
                } else {
                    premiumBought = PremiumContentManager.isTrailPurchasedOrFree(holder.premiumStatus.context, trail)
                    trailPremiumStatus = if (premiumBought) {
                        Localiser.stringForIdentifier("PremiumBought")
                    } else {
                        PremiumContentManager.priceForTrail(trail) ?: "?"
                    }
                }
                // Written even when the badge is hidden, so the same value can also appear on the
                // detail line.
                holder.premiumStatus.text = trailPremiumStatus
            }

            holder.title.text = trail.title
            // listOfNotNull drops nulls and filter drops empty strings before joining. For
            // example, status "Free", distance "5 km", time "2 h" and separator ", " give "Free, 5
            // km, 2 h". With only distance "5 km" left, the result is just "5 km". The status
            // appears only when both showPremiumStatus and the detail-line flag are set.
            holder.detail.text = listOfNotNull(
                if (showPremiumStatusOnDetailLine) trailPremiumStatus else null,
                trail.distance,
                trail.timeTaken
            )
                .filter { it.isNotEmpty() }
                .joinToString(trailDetailSeparator)
            holder.summary.text = trail.summary

            // Show image
            if (trail.badgePath?.exists() == true) {
                // The trail badge is the hero image, with missing_icon as the fallback.
                imageLoader.load(trail.badgePath.absolutePath, holder.heroImage, R.drawable.missing_icon)
            } else {
                holder.heroImage.setImageResource(R.drawable.missing_icon)
            }

            // Show tags
            if (addFilterTags) {
                // Shown again because a bundle row may have hidden the tags on the same holder.
                holder.tagsContainer.visibility = View.VISIBLE
                // Tags are computed for this trail and then laid out in the container, sized by
                // filterTagsSize.
                tagPopulator.filterTags(trail, holder.title.context).apply {
                    tagPopulator.populate(this, holder.tagsContainer, filterTagsSize)
                }
            }

            // Show waypoint count
            if (showWaypointCount) {
                // Shown again because a bundle row bound earlier on this holder may have hidden
                // it.
                holder.waypointTotal.visibility = View.VISIBLE
                holder.waypointTotalIndicator.visibility = View.VISIBLE
                // The count is the number of entries in the trail's wayPoints list.
                holder.waypointTotal.text = trail.wayPoints.size.toString()
            }

            // Hide trail bundle indicator
            holder.trailBundleIndicator.visibility = View.GONE

            // Show trail completed indicator
            holder.trailCompletedIndicator.visibility =
                if (showCompletedIndicator && trailCompletionManager.isTrailCompleted(trail.bundleId)) View.VISIBLE else View.GONE

            // If parameter is set and the trail has a primary color then use that for various components of the card
            trail.primaryColor?.let {
                // The trail's colour string is parsed once and reused for every component that the
                // flags enable.
                val trailColor = ColorUtils.parseColor(it)
                if (useTrailColorCardBorder) {
                    holder.card.strokeColor = trailColor
                }
                if (useTrailColorTitle) {
                    holder.title.setTextColor(trailColor)
                }
                if (useTrailColorWaypointTotal) {
                    theme.applyTintToImage(trailColor, holder.waypointTotalIndicator)
                }
                // premiumBought is true only when showPremiumStatus is on, so the bought colouring
                // needs that flag as well. The text colour changes only when the trail also has a
                // secondaryColor.
                if (useTrailColorPremiumBought && premiumBought) {
                    holder.premiumStatus.setBackgroundColor(trailColor)
                    if (trail.secondaryColor != null) {
                        holder.premiumStatus.setTextColor(ColorUtils.parseColor(trail.secondaryColor))
                    }
                }
            }

            // If the trail is active then display in a special color to identify
            val activeTrail = trailCompletionManager.activeTrail()
            // activeTrail is looked up on every bind, so the highlight follows changes to the
            // active trail whenever rows are rebound.
            if (showActiveTrail) {
                if (activeTrail != null && trail.bundleId == activeTrail) {
                    holder.card.setCardBackgroundColor(theme.getColor("modules.trails.card_active_background_color"))
                } else {
                    holder.card.setCardBackgroundColor(theme.getColor("modules.trails.card_background_color"))
                }
            }

            // Is the trail paused?
            if (activeTrail != null && trail.bundleId == activeTrail && trailCompletionManager.isActiveTrailPaused()) {
                // The paused label shows for the active trail while it is paused, whether or not
                // showActiveTrail is set.
                holder.trailPaused.visibility = View.VISIBLE
            } else {
                holder.trailPaused.visibility = View.GONE
            }
        }
    }

}
