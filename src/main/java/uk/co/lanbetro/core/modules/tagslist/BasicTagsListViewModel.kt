/*
 * Turns badge groups into a sorted tag list. Groups whose id is excluded or equals the required
 * tag are dropped. If a required tag is set, a group is kept only when one of its places has that
 * tag; otherwise it is kept when it has any places. Labels are then sorted ignoring case.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.graphics.Bitmap

import uk.co.lanbetro.core.activities.classes.BadgeGroup

class BasicTagsListViewModel(tags: List<BadgeGroup>, categoryMustHavePlaceWithTag: String,
                             excludedTagNames: List<String>) : TagsListViewModel {

    val tags: List<BadgeGroup> = tags.filter { !excludedTagNames.contains(it.id) && it.id != categoryMustHavePlaceWithTag }
                                             .filter{ if (categoryMustHavePlaceWithTag != "") it.places.any { place -> place.badgeGroups.any { badgeGroup -> badgeGroup == categoryMustHavePlaceWithTag } } else it.places.isNotEmpty() }
                                             .sortedBy { it.label.lowercase() }

    override fun numberOfTags(): Int {
        return tags.size
    }

    override fun tagName(index: Int): String {
        return tags[index].label
    }

    override fun tagId(index: Int): String {
        return tags[index].id
    }

    override fun numberOfPlacesWithTag(index: Int): Int {
        return tags[index].places.size
    }

    /**
     * With no bitmap, the adapter hides the icon on every row.
     */
    override fun imageForTag(index: Int): Bitmap? {
        return null
    }
}
