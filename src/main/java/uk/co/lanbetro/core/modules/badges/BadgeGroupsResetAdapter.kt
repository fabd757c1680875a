/*
 * Binds badge groups to rows with an icon, name and checkbox, keeping the caller-owned
 * selectedBadgeGroupIds set in step with the checkboxes. Each checkbox stores its group id in its
 * tag, so the single listener attached per view holder knows which id to add or remove, then calls
 * updateListener so the owner can react. Binding reads the set back, so recycled rows show the
 * correct state.
 */
package uk.co.lanbetro.core.modules.badges

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.activities.classes.SDImageLoader

/**
 * RecycleView Adapter for badge group list reset activity
 */
class BadgeGroupsResetAdapter(
    private val context: Context,
    private val badgeGroups: List<BadgeGroup>,
    private val selectedBadgeGroupIds: MutableSet<String>,
    private val updateListener: () -> Unit
) : RecyclerView.Adapter<BadgeGroupsResetAdapter.ViewHolder>() {

    /**
     * One loader instance is shared by all rows.
     */
    private val imageLoader = SDImageLoader()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.imgIcon)
        val name: TextView = view.findViewById(R.id.txtBadgeGroupName)
        val checkbox: CheckBox = view.findViewById(R.id.chkSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_badge, parent, false)
        val vh = ViewHolder(view)

        // handle checkbox selection
        vh.checkbox.setOnCheckedChangeListener { checkBox, isChecked ->
            if (isChecked)
                // The tag is set in onBindViewHolder and is expected to be the group's String id.
                selectedBadgeGroupIds.add(checkBox.tag as String)
            else
                selectedBadgeGroupIds.remove(checkBox.tag as String)
            // Fires after every check change, including ones triggered while binding.
            updateListener()
        }

        return vh
    }

    override fun getItemCount(): Int {
        return badgeGroups.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position leaves the holder untouched.
        val badgeGroup = (badgeGroups.getOrNull(position)) ?: return

        // use file if it exists, else treat as drawable resource
        val badgeFile = File(badgeGroup.badgeImagePath)
        // A file at badgeImagePath wins; otherwise imageFileName is looked up as a drawable, and
        // getIdentifier returning 0 means none was found, so the default badge is shown.
        if (badgeFile.exists())
            imageLoader.load(badgeFile.absolutePath, holder.icon, 0)
        else {
            val resourceId = context.resources.getIdentifier(badgeGroup.imageFileName, "drawable", context.packageName)
            if (resourceId == 0)
                holder.icon.setImageResource(R.drawable.badge_default)
            else
                holder.icon.setImageResource(resourceId)
        }

        holder.name.text = badgeGroup.label
        // add tag to checkbox to support checkbox listener
        holder.checkbox.tag = badgeGroup.id
        // The tag must be set before this line: changing isChecked fires the listener, which then
        // adds or removes this row's own id, already matching the set, and calls updateListener.
        holder.checkbox.isChecked =
            selectedBadgeGroupIds.contains(badgeGroup.id)
    }
}
