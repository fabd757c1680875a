/*
 * Describes one size of a WordPress image as Gson-deserialized JSON, with snake_case keys mapped
 * by SerializedName.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

class WordPressImage(
    @SerializedName("file_size") val fileSize: Int,
    val height: Int,
    val width: Int,
    val url: String,
    @SerializedName("size_name") val sizeName: String,
    @SerializedName("alt_text") val altText: String
) {

    companion object {
        const val sizeNameThumbnail = "thumbnail"
        const val sizeNameMedium = "medium"
        const val sizeNameFull = "full"
    }

    /**
     * Drops any query, takes the last path segment's extension, else jpg: photo.png?ver=2 gives
     * png, photo gives jpg.
     */
    fun fileExtension(): String {
        return url.split("?").firstOrNull()?.substringAfterLast("/")?.takeIf { it.contains(".") }?.substringAfterLast(".") ?: "jpg"
    }
}
