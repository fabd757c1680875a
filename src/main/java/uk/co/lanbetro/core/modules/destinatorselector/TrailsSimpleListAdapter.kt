/*
 * Lists trail bundles as compact rows with a hero image, title and a subtitle joining distance and
 * time. Holders are styled from the theme at creation. Binding picks the banner image if one is
 * named, and falls back to the missing_icon drawable when no path matches or the chosen file is
 * absent.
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

class TrailsSimpleListAdapter(
    trails: List<TrailBundle>
) : BaseTrailsAdapter<TrailsSimpleListAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.img_hero)
        val title: TextView = view.findViewById(R.id.txt_title)
        val subtitle: TextView = view.findViewById(R.id.txt_subtitle)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wp_category, parent, false)
        val holder = ViewHolder(view)
        holder.title.setTextColor(theme.getColor("general.ui_screen_primary_text_color"))
        theme.setFont("general.ui_screen_primary_text_font", holder.title)
        holder.subtitle.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        theme.setFont("general.ui_screen_secondary_text_font", holder.subtitle)
        holder.divider.setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
        return holder
    }

    /**
     * There is one row per entry in trails.
     */
    override fun getItemCount() = trails.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]
        // With no bannerImageName every path qualifies; otherwise only paths ending in that name
        // do.
        val images = trail.imagePaths.filter { trail.bannerImageName == null || it.absolutePath.endsWith(trail.bannerImageName) }

        // An empty candidate list and a first candidate missing on disk both end with the
        // placeholder. In every branch the image view is therefore either given a load or set to
        // the placeholder.
        images.firstOrNull()?.let {
            if (it.exists()) {
                imageLoader.load(it.absolutePath, holder.imageView, 0)
            } else {
                holder.imageView.setImageResource(R.drawable.missing_icon)
            }
        } ?: run { holder.imageView.setImageResource(R.drawable.missing_icon) }

        holder.title.text = trail.title
        // Parts are trimmed before the check, so a whitespace-only value such as " " is dropped
        // along with null and empty ones, and the remaining values are joined with " | ".
        holder.subtitle.text = listOfNotNull(trail.distance, trail.timeTaken).filter { it.trim() != "" }.joinToString(" | ")
    }


}
