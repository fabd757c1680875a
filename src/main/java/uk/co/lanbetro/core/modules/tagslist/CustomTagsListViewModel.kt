/*
 * Serves TagManager's tags to the list and draws each one as a map-pin bitmap. Place counts come
 * from querying the bundle database for "place" bundles with the tag's id, cached per row index.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.content.Context
import android.graphics.Bitmap

import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.model.Tag
import uk.co.lanbetro.core.model.TagImageType
import uk.co.lanbetro.core.model.TagManager

class CustomTagsListViewModel(private val context: Context) : TagsListViewModel {

    private val tags: List<Tag> = TagManager.allTags()
    /**
     * Keyed by row index, which stays valid because the tag list is read once at construction.
     */
    private var placeCountCache: MutableMap<Int, Int> = mutableMapOf()

    override fun numberOfTags(): Int {
        return tags.size
    }

    override fun tagName(index: Int): String {
        return tags[index].name
    }

    override fun tagId(index: Int): String {
        return tags[index].tagId
    }

    override fun numberOfPlacesWithTag(index: Int): Int {
        val count = placeCountCache[index]
        if (count != null) {
            return count
        }
        val tag = tags[index]
        val places = BundleDatabase.getInstance()?.queryAllBundles("place", listOf(tag.tagId))
        // With no database instance the count is 0, and that 0 is cached too, so the query is not
        // tried again for that row.
        val placeCount = places?.size ?: 0
        placeCountCache[index] = placeCount
        return placeCount
    }

    override fun imageForTag(index: Int): Bitmap? {
        val tag = tags[index]
        return TagManager.bitmapForTag(context, tag, TagImageType.MAP_PIN)
    }
}
