/*
 * Holds the display and launch data for one extra content entry. Its availability and icon name
 * both depend on the type alone: AR items are unavailable, and every other type is available.
 */
package uk.co.lanbetro.core.modules.additionalcontent

class AdditionalContentItem(
    val type: ContentItemType,
    val icon: String,
    val title: String,
    val subtitle: String,
    val resource: String,
    val resourceTitle: String,
    val ctaTitle: String,
    val ctaSubtitle: String
) {

    fun isAvailable(): Boolean = type != ContentItemType.AR

    /**
     * Ignores the icon field and maps by type; four types share additional_gif. The when has no
     * else branch, so a new enum value fails to compile until it is mapped here.
     */
    fun iconName(): String {
        return when (type) {
            ContentItemType.AR -> "additional_ar"
            ContentItemType.URL -> "additional_web"
            ContentItemType.VIDEO -> "additional_video"
            ContentItemType.GIF -> "additional_gif"
            ContentItemType.AR_GALLERY -> "additional_gif"
            ContentItemType.SOUND_IMAGE -> "additional_gif"
            ContentItemType.SOUVENIR -> "additional_gif"
        }
    }

    /**
     * setup() matches these names against uppercased type strings from the config.
     */
    enum class ContentItemType {
        AR, AR_GALLERY, URL, VIDEO, GIF, SOUND_IMAGE, SOUVENIR
    }
}
