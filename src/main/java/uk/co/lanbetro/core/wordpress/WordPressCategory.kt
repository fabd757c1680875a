/*
 * Holds one WordPress category decoded by Gson, with "category_id" mapped to categoryId.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

@Suppress("unused")
class WordPressCategory(
    val slug: String,
    @SerializedName("category_id")
    val categoryId: Int,
    val images: Map<String, MutableList<WordPressImage>>?,
    val name: String,
)
