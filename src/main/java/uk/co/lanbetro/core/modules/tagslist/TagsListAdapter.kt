/*
 * Binds a TagsListViewModel to RecyclerView rows. The row count and each row's text and image are
 * read from the view model by position. Theme colours, fonts and tints are applied once when a
 * holder is created, not on each bind.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class TagsListAdapter(private val viewModel: TagsListViewModel) : RecyclerView.Adapter<TagsListAdapter.ViewHolder>() {

    /**
     * Holds the views of the tags_list_item layout, looked up once so that binding does not search
     * the view hierarchy again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val name: TextView = view.findViewById(R.id.item_name)
        val image: ImageView = view.findViewById(R.id.item_icon)
        val detail: TextView = view.findViewById(R.id.item_details)
        val disclosure: ImageView = view.findViewById(R.id.menu_disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    /**
     * Styling is done here, once per holder, because binding changes only text, image and
     * visibility.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.tags_list_item, parent, false)
        val viewHolder = ViewHolder(v)
        val theme = Theme.getInstance()
        theme.applyColorToTextView("general.ui_screen_primary_text_color", viewHolder.name)
        theme.setFont("general.ui_screen_primary_text_font", viewHolder.name)
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", viewHolder.detail)
        theme.setFont("general.ui_screen_body_text_font", viewHolder.detail)
        theme.applyTintToImage("general.ui_accessory_tint_color", viewHolder.disclosure)
        theme.applyColorToView("general.ui_table_separator_color", viewHolder.divider)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = viewModel.tagName(position)
        val placeCount = viewModel.numberOfPlacesWithTag(position)
        // Only a count of exactly one uses the singular string, which has no number. 0, 2 and
        // larger counts use the plural format, so 3 fills its %d with 3.
        if (placeCount == 1) {
            holder.detail.text = Localiser.stringForIdentifier("TagsListNumberOfPlacesSingular")
        } else {
            // If the plural string is missing, the bare "%d" pattern shows just the number.
            holder.detail.text = String.format(Localiser.stringForIdentifier("TagsListNumberOfPlacesPlural") ?: "%d", placeCount)
        }
        val image = viewModel.imageForTag(position)
        // Visibility is set in both branches because a recycled holder keeps the visibility set
        // for the previous row it showed.
        if (image != null) {
            holder.image.visibility = View.VISIBLE
            holder.image.setImageBitmap(image)
        } else {
            holder.image.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return viewModel.numberOfTags()
    }
}
