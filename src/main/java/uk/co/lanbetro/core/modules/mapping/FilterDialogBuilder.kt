package uk.co.lanbetro.core.modules.mapping

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.Tag
import uk.co.lanbetro.core.model.TagCategory
import uk.co.lanbetro.core.model.TagManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * Builds and returns an AlertDialog for filtering the map by tags/badge groups.
 *
 *  • [build] — uses the BadgeGroups bundle
 *  • [buildUsingTagManager] — uses [TagManager]
 */
class FilterDialogBuilder {

    private val theme = Theme.getInstance()

    // ── Public query helpers ──────────────────────────────────────────────────

    /** All unique tag IDs present across the given places and trails. */
    fun allTagIds(places: List<PageBundle>, trails: List<TrailBundle>): List<String> {
        val placeTagIds = places.flatMap { it.badgeGroups?.toList().orEmpty() }
        val trailTagIds = trails.flatMap { it.badgeGroups?.toList().orEmpty() }
        // toSet removes duplicates and keeps first-seen order. For example, ["a","b"] + ["b","c"]
        // gives ["a","b","c"].
        return (placeTagIds + trailTagIds).toSet().toList()
    }

    // ── TagManager overload ───────────────────────────────────────────────────

    /**
     * Builds the filter dialog using [TagManager].
     *
     * @param activity      Host activity.
     * @param currentFilter Current filter state (used to pre-check selected items).
     * @param places        All loaded places (used to filter relevant tags).
     * @param trails        All loaded trails (used to filter relevant tags).
     * @param tagsSelected  Callback with the chosen [MapFilter].
     */
    fun buildUsingTagManager(
        activity: Activity,
        currentFilter: MapFilter,
        places: List<PageBundle>,
        trails: List<TrailBundle>,
        tagsSelected: (MapFilter) -> Unit
    ): AlertDialog {
        val allPlaceTagIds = mutableListOf<String>()
        places.forEach { allPlaceTagIds.addAll(it.badgeGroups.toList()) }
        val allTrailTagIds = mutableListOf<String>()
        trails.forEach { allTrailTagIds.addAll(it.badgeGroups.toList()) }

        val tags = TagManager.allTags()
            .filter { it.tagId in allPlaceTagIds || it.tagId in allTrailTagIds }
            .sortedBy { it.order }
            .toMutableList()

        // The favourites pseudo-tag is added after sorting, so it always sits last regardless of
        // its order value.
        if (theme.getBoolean("modules.map.filter_favourites")) {
            tags.add(
                Tag(
                    "__favourite_",
                    Localiser.stringForIdentifier("FavouriteFilterOption")!!,
                    0,
                    false,
                    0,
                    null,
                    TagCategory.PLACE
                )
            )
        }

        val names = tags.map { it.name }
        val identifiers = tags.map { it.tagId }
        // A null tagIds means no filter is active, so every item starts checked. For example,
        // tagIds = ["a"] checks only "a", while null checks every row.
        val checkedState = tags.map { currentFilter.tagIds?.contains(it.tagId) ?: true }.toBooleanArray()

        // The dialog is declared before it is built so the positive-button lambda can read its
        // listView once the dialog exists.
        var dialog: AlertDialog? = null
        dialog = AlertDialog.Builder(activity)
            .setTitle(Localiser.stringForIdentifier("map_filter_by_category"))
            .setMultiChoiceItems(names.toTypedArray(), checkedState, null)
            .setNeutralButton(Localiser.stringForIdentifier("map_filter_show_all")) { _, _ ->
                tagsSelected(MapFilter(identifiers, true, true))
            }
            .setPositiveButton(Localiser.stringForIdentifier("MapFilterFilterMultiple")) { _, _ ->
                dialog?.listView?.let { lv ->
                    val selected = identifiers.filterIndexed { i, _ -> lv.isItemChecked(i) }
                    // identifiers and the list rows share indices, so the checked positions map
                    // directly to tag ids.
                    tagsSelected(MapFilter(selected, true, true))
                }
            }
            .create()

        // "Toggle All": the show-all (neutral) button toggles every item instead
        if (theme.getBoolean("modules.map.filter_toggle")) {
            dialog.setOnShowListener {
                // The listener is replaced after show because getButton returns null before then.
                // A custom listener here also stops the button from dismissing the dialog. If
                // anything is checked, every item is unchecked; otherwise every item is checked.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    dialog.listView?.let { lv ->
                        val anySelected = lv.checkedItemCount > 0
                        for (i in names.indices) {
                            lv.setItemChecked(i, !anySelected)
                            // The backing array is updated too, so the list and checkedState stay
                            // in step.
                            checkedState[i] = !anySelected
                        }
                    }
                }
            }
        }

        return dialog
    }

    // ── BadgeGroups overload ──────────────────────────────────────────────────

    /**
     * Builds the filter dialog using the BadgeGroups bundle.
     *
     * @param activity           Host activity.
     * @param currentFilter      Current filter (used to pre-check selected items).
     * @param rawPermittedTagIds The full raw tag set available in the data.
     * @param includeTrails      Not used when building the dialog.
     * @param tagsSelected       Callback with the chosen [MapFilter].
     */
    fun build(
        activity: Activity,
        currentFilter: MapFilter,
        rawPermittedTagIds: List<String>,
        includeTrails: Boolean,
        tagsSelected: (MapFilter) -> Unit
    ): AlertDialog {
        val badgesBundle = LanbeTroBundleManager.getSingletonBundle(
            activity, "BadgeGroups", BadgesBundle::class.java
        ) as BadgesBundle
        // Group ids starting with "_" never appear as filter options.
        val configuredGroups = badgesBundle.badgeGroups
            .filter { !it.id.startsWith("_") }
            .toMutableList()

        // If the theme key is absent, nothing is excluded.
        val excludedTagIds = if (theme.has("modules.map.exclude_additional_tag_ids"))
            theme.getList("modules.map.exclude_additional_tag_ids", String::class.java)
        else emptyList()

        val tagNames = if (theme.has("modules.map.tag_id_names"))
            theme.getStringDictionary("modules.map.tag_id_names")
        else emptyMap()

        // Any raw tags not covered by a configured badge group become groups keyed by the tag id
        val unconfiguredGroups = rawPermittedTagIds
            .filter { tagId ->
                !tagId.startsWith("_") &&
                configuredGroups.none { g ->
                    g.id.equals(tagId, ignoreCase = true) ||
                    g.label.equals(tagId, ignoreCase = true)
                }
            }
            .filter { it !in excludedTagIds }
            .map { tagId ->
                BadgeGroup(
                    tagId,
                    tagNames[tagId] ?: tagId,
                    null,
                    ArrayList(),
                    null
                )
            }
        // Unconfigured groups are appended here, so they are included in the data filter and
        // alphabetical sort that follow.
        configuredGroups.addAll(unconfiguredGroups)

        // Keys are lowercased with Locale.US so matching does not change with the device locale.
        val selectedTagKeys = rawPermittedTagIds.map { it.lowercase(Locale.US) }
        val priorityTagIds = if (theme.has("modules.map.filter_priority_tags"))
            theme.getList("modules.map.filter_priority_tags", String::class.java) ?: emptyList()
        else emptyList()

        // Groups present in the data, sorted alphabetically
        val orderedGroups = configuredGroups
            .filter { group ->
                val key = (group.id ?: group.label).lowercase(Locale.US)
                // The key is lowercased to match selectedTagKeys.
                key in selectedTagKeys && key !in excludedTagIds
            }
            .sortedBy { it.label }
            .toMutableList()

        // Float priority tags to the top in reverse order so the first priority item
        // in the config ends up at the very top
        for (priorityId in priorityTagIds.reversed()) {
            // The priority id is matched case-sensitively against either id or label.
            val group = orderedGroups.firstOrNull { g ->
                listOf(g.id, g.label).contains(priorityId)
            }
            if (group != null) {
                // This removes every group whose key equals the found group's id or label, so
                // duplicates are dropped before the single copy goes back in at index 0.
                orderedGroups.removeAll { (it.id ?: it.label) == group.id || (it.id ?: it.label) == group.label }
                orderedGroups.add(0, group)
            }
        }

        // Convert to FilterItem list
        val filterItems = orderedGroups.map { group ->
            FilterItem(
                tagId = group.id,
                type  = FilterItemType.TAG,
                label = configuredGroups.firstOrNull { it.id == group.id }?.label
            )
        }.toMutableList()

        // Without a current filter, every raw tag not starting with "_" starts checked.
        val currentSelected: MutableList<FilterItem> = if (currentFilter.tagIds != null) {
            currentFilter.tagIds!!.map { FilterItem(tagId = it, type = FilterItemType.TAG) }.toMutableList()
        } else {
            selectedTagKeys
                .filter { !it.startsWith("_") }
                .map { FilterItem(tagId = it, type = FilterItemType.TAG) }
                .toMutableList()
        }

        // Matching is case-insensitive, so pre-selected ids need not share case with group ids.
        val checkedState = filterItems.map { item ->
            currentSelected.any { it.type == item.type && it.tagId.equals(item.tagId, ignoreCase = true) }
        }.toBooleanArray()

        // The name from the theme takes precedence, then the group label, then "-".
        val displayNames = filterItems.map { item ->
            tagNames[item.tagId] ?: item.label ?: "-"
        }

        var dialog: AlertDialog? = null
        dialog = AlertDialog.Builder(activity)
            .setTitle(Localiser.stringForIdentifier("map_filter_by_category"))
            .setMultiChoiceItems(displayNames.toTypedArray(), checkedState, null)
            .setNegativeButton(Localiser.stringForIdentifier("map_filter_show_all")) { _, _ ->
                tagsSelected(MapFilter(selectedTagKeys, true, true))
            }
            .setPositiveButton(Localiser.stringForIdentifier("MapFilterFilterMultiple")) { _, _ ->
                dialog?.listView?.let { lv ->
                    val selected = filterItems.filterIndexed { i, _ -> lv.isItemChecked(i) }
                    // Every item built above has type TAG, so hasTag is true whenever something is
                    // selected and hasTrails is false.
                    val tagIds = selected.mapNotNull { it.tagId }
                    val hasTag    = selected.any { it.type == FilterItemType.TAG }
                    val hasTrails = selected.any { it.type == FilterItemType.TRAILS }
                    tagsSelected(MapFilter(tagIds, hasTag, hasTrails))
                }
            }
            .create()

        // "Toggle All": the show-all (negative) button toggles every item instead
        if (theme.getBoolean("modules.map.filter_toggle")) {
            dialog.setOnShowListener {
                // This works the same way as the TagManager overload: the dialog stays open and
                // the toggle clears all items if any are checked, otherwise it checks all.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                    dialog.listView?.let { lv ->
                        val anySelected = lv.checkedItemCount > 0
                        for (i in filterItems.indices) {
                            lv.setItemChecked(i, !anySelected)
                            checkedState[i] = !anySelected
                        }
                    }
                }
            }
        }

        return dialog
    }
}
