/*
 * Lists the content kinds. Gson reads and writes each one as its SerializedName string, so FILTER
 * becomes "photo-filter".
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

enum class ContentType {
    @SerializedName("audio")
    AUDIO,
    @SerializedName("video")
    VIDEO,
    @SerializedName("html")
    HTML,
    @SerializedName("text")
    TEXT,
    @SerializedName("image")
    IMAGE,
    @SerializedName("photo-filter")
    FILTER,
}
