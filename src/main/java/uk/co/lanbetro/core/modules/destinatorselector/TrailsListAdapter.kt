/*
 * Shows each trail bundle as a card with a banner image, title, summary and a single
 * distance-or-time line. Colours and fonts come from Theme.getInstance() when each holder is
 * created. primaryTrailId limits which cards get images: when it is null every card may show one,
 * otherwise only the trail whose bundleId matches does and the rest hide theirs.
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
import uk.co.lanbetro.core.theme.Theme

class TrailsListAdapter(
    trails: List<TrailBundle>,
    private val primaryTrailId: String?
) : BaseTrailsAdapter<TrailsListAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgHeader)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val divider: View = view.findViewById(R.id.vDivider)
        val distance: TextView = view.findViewById(R.id.txtDistance)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_card, parent, false)
        val holder = ViewHolder(view)

        val theme = Theme.getInstance()
        holder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("general.ui_screen_heading_text_font", holder.title)
        holder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("general.ui_screen_body_text_font", holder.summary)
        holder.divider.setBackgroundColor(theme.getColor("general.ui_table_separator_color"))
        holder.distance.setTextColor(theme.getColor("general.ui_screen_secondary_text_color"))
        theme.setFont("general.ui_screen_body_text_font", holder.distance)

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]

        // For example, with primaryTrailId "a", the trail with bundleId "a" goes through image
        // selection and every other trail has its image hidden.
        if (primaryTrailId == null || trail.bundleId == primaryTrailId) {
            // With no bannerImageName, every path matches and the first image is used. Otherwise
            // only paths ending in that name qualify, and when none does the image is hidden.
            val images = trail.imagePaths.filter { trail.bannerImageName == null || it.absolutePath.endsWith(trail.bannerImageName) }
            if (images.isNotEmpty()) {
                holder.image.visibility = View.VISIBLE
                // Only the first matching path is loaded, so the order of imagePaths decides which
                // one is shown.
                imageLoader.load(images[0].absolutePath, holder.image, 0)
            } else {
                holder.image.visibility = View.GONE
            }
        } else {
            holder.image.visibility = View.GONE
        }

        holder.title.text = trail.title
        holder.summary.text = trail.summary
        // Only an exactly empty distance falls back to timeTaken. For example, distance "" with
        // timeTaken "2 h" shows "2 h", while "5 km" shows "5 km" whatever the time.
        holder.distance.text = if (trail.distance == "") trail.timeTaken else trail.distance
    }
}
