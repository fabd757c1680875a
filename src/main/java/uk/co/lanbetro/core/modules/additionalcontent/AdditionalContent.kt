/*
 * Builds the list of extra content items for one place bundle. The bundle's metadata and badge
 * groups add built-in items first, and the theme entry for the bundle id then adds configured
 * items. The init block runs the souvenir, AR gallery and sound-image setup in that order and
 * calls setup() last. As a result, themed items follow the built-in ones, and setup's
 * onlyOnLocation and title replace earlier values whenever the theme has a key for the bundle.
 * Every query method counts only items whose isAvailable() is true. The primary CTA methods take
 * the first such item in list order.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.content.Context
import org.json.JSONObject
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentItem.ContentItemType
import uk.co.lanbetro.core.theme.Theme

class AdditionalContent(context: Context, private val bundleId: String) {

    /**
     * Each built-in setup sets this to !allowAnywhere. setup() overwrites it whenever the theme
     * has a key for the bundle, so a theme with on_location false clears a true value set by a
     * built-in item.
     */
    var onlyOnLocation: Boolean = false
    var items: MutableList<AdditionalContentItem> = mutableListOf()
    var arNotAvailableTitle: String? = Localiser.stringForIdentifier("AdditionalContent.ArNotAvailableTitle")
    var arNotAvailableSubtitle: String? = Localiser.stringForIdentifier("AdditionalContent.ArNotAvailableSubtitle")
    var title: String? = Localiser.stringForIdentifier("AdditionalContent.ArTitle")


    /**
     * Kotlin runs property initialisers and init blocks in the order they are written. This line
     * must stay above init, or the setup methods would read it as false.
     */
    val allowAnywhere = Theme.getInstance().getBoolean("modules.additional_content.allow_anywhere")

    /**
     * When the bundle is null, the three built-in items are all skipped and only the themed items
     * can appear.
     */
    private val bundle: PageBundle? = LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "place", PageBundle::class.java)

    init {
        // The souvenir item is added only when the metadata holds both keys.
        if (bundle?.metadata?.hasAll(
                listOf(
                    "souvenir_imagename",
                    "souvenir_description"
                )
            ) == true
        ) setupSouvenir()
        // The AR gallery needs both the badge group tag and the theme flag to be enabled.
        if (bundle?.badgeGroups?.contains(AR_GALLERY_TAG) == true && Theme.getInstance()
                .getBoolean("modules.argallery.enabled")
        ) setupArGallery()
        if (bundle?.badgeGroups?.contains(SOUND_IMAGE_TAG) == true) setupSoundImage()
        // Runs last, so themed items are appended after the built-in ones and can override their
        // title and location flag.
        setup()
    }

    fun setupSouvenir() {
        items.add(
            AdditionalContentItem(
                ContentItemType.SOUVENIR,
                "additional_gif",
                Localiser.stringForIdentifier("AdditionalContent.SouvenirTitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SouvenirSubtitle") ?: "",
                bundle?.bundleId ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SouvenirResourceTitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SouvenirCTATitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SouvenirCTASubtitle") ?: ""
            )
        )
        onlyOnLocation = !allowAnywhere
    }

    fun setupSoundImage() {
        items.add(
            AdditionalContentItem(
                ContentItemType.SOUND_IMAGE,
                "additional_gif",
                Localiser.stringForIdentifier("AdditionalContent.SoundTitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SoundSubtitle") ?: "",
                bundle?.bundleId ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SoundResourceTitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SoundCTATitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.SoundCTASubtitle") ?: ""
            )
        )
        onlyOnLocation = !allowAnywhere
    }

    /**
     * For example, badge groups ["_argallery", "birds", "trees"] give the resource "birds,trees".
     * A bundle with only the tag gives an empty resource.
     */
    fun setupArGallery() {
        // The gallery resource is the bundle's other badge groups, comma separated
        val galleryBadgeGroups = bundle?.badgeGroups?.filter { it != AR_GALLERY_TAG } ?: emptyList()

        items.add(
            AdditionalContentItem(
                ContentItemType.AR_GALLERY,
                "additional_gif",
                Localiser.stringForIdentifier("AdditionalContent.GalleryTitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.GallerySubtitle") ?: "",
                galleryBadgeGroups.joinToString(","),
                Localiser.stringForIdentifier("AdditionalContent.GalleryResourceTitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.GalleryCTATitle") ?: "",
                Localiser.stringForIdentifier("AdditionalContent.GalleryCTASubtitle") ?: ""
            )
        )
        onlyOnLocation = !allowAnywhere
    }

    fun setup() {
        val theme = Theme.getInstance()
        val key = "modules.additional_content.bundles.$bundleId"
        // With no theme entry, the title and the AR-not-available strings keep their localised
        // defaults.
        if (!theme.has(key)) {
            return
        }

        // Both conditions must hold: on_location is true and allowAnywhere is false.
        onlyOnLocation = theme.getBoolean("$key.on_location") && !allowAnywhere
        title = theme.getString("$key.title")

        // This is an unchecked cast of the theme list.
        val itemDicts = theme.getList("$key.items", JSONObject::class.java) as List<JSONObject>
        for (dict in itemDicts) {
            // The config type is uppercased to match enum names, so "ar_gallery" becomes
            // AR_GALLERY. An unknown name makes valueOf throw IllegalArgumentException, and a
            // missing key makes getString throw JSONException, which aborts construction.
            val type = ContentItemType.valueOf(dict.getString("type").uppercase())
            val iconName = dict.getString("icon")
            val title = Localiser.translate(dict.getString("title"))
            val subtitle = Localiser.translate(dict.getString("subtitle"))
            val resource = dict.getString("resource")
            val resourceTitle = Localiser.translate(dict.getString("resource_title"))
            val ctaTitle = Localiser.translate(dict.getString("cta_title"))
            val ctaSubtitle = Localiser.translate(dict.getString("cta_subtitle"))

            items.add(
                AdditionalContentItem(
                    type,
                    iconName,
                    title,
                    subtitle,
                    resource,
                    resourceTitle,
                    ctaTitle,
                    ctaSubtitle
                )
            )
        }

        // These theme strings replace the localised defaults only for bundles that have a theme
        // entry.
        arNotAvailableTitle = theme.getString("modules.additional_content.ar_not_available_title")
        arNotAvailableSubtitle =
            theme.getString("modules.additional_content.ar_not_available_subtitle")
    }

    /**
     * AR items count as unavailable, so a list made only of AR items gives false here.
     */
    fun areAnyItemsAvailable(): Boolean {
        return items.any { it.isAvailable() }
    }

    fun availableItemsCount(): Int {
        return items.count { it.isAvailable() }
    }

    fun primaryCTATitle(): String? {
        return items.firstOrNull { it.isAvailable() }?.ctaTitle
    }

    fun primaryCTASubtitle(): String? {
        return items.firstOrNull { it.isAvailable() }?.ctaSubtitle
    }

    fun primaryCTAIconName(): String {
        // Falls back to "additional_web" when no item is available.
        return items.firstOrNull { it.isAvailable() }?.iconName() ?: "additional_web"
    }

    companion object {
        const val AR_GALLERY_TAG = "_argallery"
        const val SOUND_IMAGE_TAG = "_soundimage"
    }
}
