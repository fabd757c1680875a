/*
 * Shows one row per configured section, each with an icon, a name and a checkbox, and keeps
 * selectedSectionIds in step with the checkboxes. The set is the caller's own object, so
 * PartialSyncFragment reads the user's choices straight from it.
 */
package uk.co.lanbetro.core.modules.updater

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R

class SectionsAdapter(
    private val sectionIds: List<String>,
    private val sectionNames: List<String>,
    private val sectionIcons: List<String>,
    val selectedSectionIds: MutableSet<String>
) : RecyclerView.Adapter<SectionsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon:ImageView = view.findViewById(R.id.imgIcon)
        val name: TextView = view.findViewById(R.id.txtSectionName)
        val checkbox: CheckBox = view.findViewById(R.id.chkSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val sectionView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_section, parent, false)

        val viewHolder = ViewHolder(sectionView)

        // The listener is attached once per holder and reads the section id from the checkbox tag,
        // so a recycled row updates whichever section it is bound to at that moment; toggling adds
        // or removes that id.
        viewHolder.checkbox.setOnCheckedChangeListener { compoundButton:CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                selectedSectionIds.add(compoundButton.tag as String)
            } else {
                selectedSectionIds.remove(compoundButton.tag as String)
            }
        }

        return viewHolder
    }

    override fun getItemCount() = sectionIds.size

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val sectionId = sectionIds.getOrNull(position) ?: return
        val sectionName = sectionNames.getOrNull(position) ?: return
        val sectionIcon = sectionIcons.getOrNull(position) ?: return
        // Looks up the drawable by the name given in the icon list, within this app's package.
        val resourceId = holder.name.context.resources.getIdentifier(sectionIcon, "drawable", holder.name.context.packageName)

        holder.name.text = sectionName
        holder.checkbox.tag = sectionId
        // Setting isChecked fires the listener above. The tag is set first, so the event maps to
        // this row's id, and because the new state mirrors the set, the resulting add or remove
        // leaves the set unchanged.
        holder.checkbox.isChecked = selectedSectionIds.contains(sectionId)
        holder.icon.setImageResource(resourceId);
    }

}
