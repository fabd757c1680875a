/*
 * Index-based data source read by the tag list adapter; valid indexes run from 0 to numberOfTags()
 * minus one.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.graphics.Bitmap

interface TagsListViewModel {
    fun numberOfTags(): Int
    fun tagName(index: Int): String
    fun tagId(index: Int): String
    fun numberOfPlacesWithTag(index: Int): Int
    fun imageForTag(index: Int): Bitmap?
}
