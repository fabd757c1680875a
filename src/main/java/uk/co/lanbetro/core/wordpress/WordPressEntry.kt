/*
 * Holds one WordPress entry decoded by Gson; its latitude and longitude are used only as fallbacks
 * when the metadata has no coordinates.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

class WordPressEntry(
    @SerializedName("category_ids")
    val categoryIds: MutableList<Int>,
    val metadata: WordPressMetadata,
    val images: MutableList<MutableList<WordPressImage>>?,
    val html: String?,
    val title: String,
    val slug: String,
    val modified: String,
    @SerializedName("entry_id")
    val entryId: Int,
    val latitude: Double?,
    val longitude: Double?,
)
