/*
 * Binds a list of category items to recycler rows that show an image, a title and a subtitle.
 * Theme colours and fonts are applied once, when a row view is created. Each bind only fills in an
 * item's text and image, so restyling rows means changing onCreateViewHolder.
 */
package uk.co.lanbetro.core.modules.wpcategory

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class WordPressCategoryAdapter(
    val items: List<WordPressCategoryItem>
) : RecyclerView.Adapter<WordPressCategoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.img_hero)
        val title: TextView = view.findViewById(R.id.txt_title)
        val subtitle: TextView = view.findViewById(R.id.txt_subtitle)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wp_category, parent, false)
        val theme = Theme.getInstance()
        return ViewHolder(view).apply {
            theme.applyColorToView("general.ui_tablerow_background_color", view)
            theme.applyColorToTextView("general.ui_screen_primary_text_color", title)
            theme.setFont("general.ui_screen_primary_text_font", title)
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", subtitle)
            theme.setFont("general.ui_screen_secondary_text_font", subtitle)
            theme.applyColorToView("general.ui_table_separator_color", divider)
        }
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val item = items[position]

        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        val imagePath = item.imagePath
        // A set path is decoded from the file on every bind; a null path shows the bundled missing
        // icon. A file that cannot be decoded makes decodeFile return null, which leaves the image
        // empty.
        if (imagePath != null) {
            val bitmap = BitmapFactory.decodeFile(imagePath)
            holder.imageView.setImageBitmap(bitmap)
        } else {
            holder.imageView.setImageResource(R.drawable.missing_icon)
        }
    }

    override fun getItemCount(): Int = items.size
}
