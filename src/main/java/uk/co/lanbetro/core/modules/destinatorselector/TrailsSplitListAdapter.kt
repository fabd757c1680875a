/*
 * Renders each trail as a split card with an image, a title and an optional summary.
 * onCreateViewHolder styles each new holder from the theme, and onBindViewHolder fills in the
 * trail's content. Whether the summary shows depends only on whether a summaryGenerator was passed
 * in.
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
import uk.co.lanbetro.core.model.TrailBundle

class TrailsSplitListAdapter(
    trails: List<TrailBundle>,
    private val summaryGenerator: ((trail: TrailBundle) -> String)? = null
) : BaseTrailsAdapter<TrailsSplitListAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()
    /**
     * Read once when the adapter is built, then applied to every card in onCreateViewHolder.
     */
    private val borderColor: Int = theme.getColor("modules.trails.card_border")

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val card: MaterialCardView = view.findViewById(R.id.card)
        val image: ImageView = view.findViewById(R.id.img_trail)
        val title: TextView = view.findViewById(R.id.txt_title)
        val summary: TextView = view.findViewById(R.id.txt_summary)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trail_card_split, parent, false))
        viewHolder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        // If the theme has no trail-specific title font, the general screen heading font is used
        // instead.
        if (theme.has("modules.trails.card_title_font")) {
            theme.setFont("modules.trails.card_title_font", viewHolder.title)
        } else {
            theme.setFont("general.ui_screen_heading_text_font", viewHolder.title)
        }
        // With no generator the summary view is hidden on every holder. onBindViewHolder then
        // never writes summary text.
        if (summaryGenerator == null) {
            viewHolder.summary.visibility = View.GONE
        } else {
            viewHolder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
            theme.setFont("general.ui_screen_body_text_font", viewHolder.summary)
        }
        viewHolder.card.strokeColor = borderColor
        viewHolder.card.strokeWidth = theme.dpToPixels(viewHolder.card.context, 2)

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]

        // Without a banner image name the first image is used
        val bannerImageName = trail.bannerImageName
        // Picks the first path that ends with bannerImageName, or the first path when there is no
        // name. For example, name "b.jpg" with paths [a.jpg, b.jpg] gives b.jpg. If nothing
        // matches, or the list is empty, the result is null and the image is hidden.
        val imgPath = trail.imagePaths.firstOrNull { bannerImageName == null || it.endsWith(bannerImageName) }

        // Visibility is set in both branches because recycled holders may carry an earlier row's
        // state.
        if (imgPath?.exists() == true) {
            holder.image.visibility = View.VISIBLE
            imageLoader.load(imgPath.absolutePath, holder.image, 0)
        } else {
            holder.image.visibility = View.GONE
        }

        holder.title.text = trail.title

        // Sets the summary only when a generator exists, since the view is GONE otherwise.
        summaryGenerator?.let {
            holder.summary.text = it.invoke(trail)
        }
    }

}
