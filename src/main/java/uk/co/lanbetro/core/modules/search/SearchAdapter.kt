/*
 * Shows database search results in a RecyclerView, one row per result with a title, a type
 * subtitle and icon, and a thumbnail. onCreateViewHolder inflates the row and applies theme
 * colours and fonts once per holder, so recycled holders keep that styling, while onBindViewHolder
 * fills in each item's content. A thumbnail path is found by looking up the result's "thumbnail"
 * image in the BundleDatabase and joining its relative path onto the owning bundle's folder. Found
 * paths are kept per bundleId in memory, so later binds skip the database and bundle lookups.
 */
package uk.co.lanbetro.core.modules.search

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.DatabaseSearchResult
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/** Recycler view Adapter that populates View Holders with search results */
class SearchAdapter(val items: List<DatabaseSearchResult>): RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    /**
     * Maps bundleId to a resolved thumbnail path; only successful lookups are stored, so a result
     * without a thumbnail is looked up again on every bind.
     */
    private val imageCache = LinkedHashMap<String, String>()
    private val database = BundleDatabase.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wp_category, parent, false)
        val instance = Theme.getInstance()
        return ViewHolder(view).apply {
            instance.applyColorToTextView("general.ui_screen_primary_text_color", title)
            instance.setFont("general.ui_screen_primary_text_font", title)
            instance.applyColorToTextView("general.ui_screen_detail_text_color", subtitle)
            instance.setFont("general.ui_screen_detail_text_font", subtitle)
            instance.applyColorToView("general.ui_table_separator_color", divider)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.title.context

        holder.title.text = item.title

        // Add icon and string resource for the item type
        val iconInt: Int?
        var subTitle: String
        // The row type is chosen by bundleId prefix, e.g. "place_12" gets the place icon and the
        // "Place" subtitle; an id matching no prefix hides the indicator and passes " " as the
        // localisation key.
        when {
            item.bundleId.startsWith("page") -> {
                iconInt = R.drawable.search_result_page
                subTitle = "Page"
            }
            item.bundleId.startsWith("place") -> {
                iconInt = R.drawable.search_result_place
                subTitle = "Place"
            }
            item.bundleId.startsWith("trail") -> {
                iconInt = R.drawable.search_result_trail
                subTitle = "Trail"
            }
            else -> {
                iconInt = null
                subTitle = " "
            }
        }
        holder.subtitle.text = Localiser.stringForIdentifier(subTitle)
        if (iconInt != null) {
            holder.indicatorView.setImageResource(iconInt)
            holder.indicatorView.visibility = View.VISIBLE
        } else {
            holder.indicatorView.visibility = View.GONE
        }

        // Try to get cached thumbnail
        var thumbPath = imageCache[item.bundleId]

        // Otherwise calculate thumbnail and cache path
        if (thumbPath == null) {
            // Only the first image whose size is "thumbnail" is used; a null database or no match
            // gives a null path and the missing icon.
            val thumbnail = database?.queryImagesFor(item.bundleId, "bundle")?.find { it.size == "thumbnail" }
            // The bundle is chosen by the isPage, isPlace and isTrail flags, not by the bundleId
            // prefix used for the icon; pages and places are read from "PageBundles" and trails
            // from "Trails", and a missing bundle gives null.
            thumbPath = if (thumbnail != null) {
                // Read From Bundle
                if (item.isPage || item.isPlace) {
                    // Content bundle
                    val itemType = if (item.isPage) "page" else "place"
                    val bundle = LanbeTroBundleManager.getBundle(context, item.bundleId, "PageBundles", itemType, PageBundle::class.java)
                    bundle?.let { it.pathToBundle.absolutePath + "/" + thumbnail.relativePath }
                } else if (item.isTrail) {
                    // Trail
                    val bundle = LanbeTroBundleManager.getBundle(context, item.bundleId, "Trails", null, TrailBundle::class.java)
                    bundle?.let { it.pathToBundle.absolutePath + "/" + thumbnail.relativePath }
                } else {
                    null
                }
            } else null
        }

        // If thumb path exists...
        if (thumbPath != null) {

            // The file is decoded on every bind, even when the path came from the cache, because
            // only the path is cached and not the bitmap.
            val bitmap = BitmapFactory.decodeFile(thumbPath)

            holder.imageView.setImageBitmap(bitmap)
            // Cache the path
            imageCache.put(item.bundleId, thumbPath)

        } else {
            // Set explicitly so that a recycled holder does not keep the previous row's thumbnail.
            holder.imageView.setImageResource(R.drawable.missing_icon)
        }
    }

    /**
     * Looks up the row's child views once, when the holder is created, so each bind only sets
     * their content.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.img_hero)
        val indicatorView: ImageView = view.findViewById(R.id.img_indicator)
        val title: TextView = view.findViewById(R.id.txt_title)
        val subtitle: TextView = view.findViewById(R.id.txt_subtitle)
        val divider: View = view.findViewById(R.id.menu_divider)
    }
}
