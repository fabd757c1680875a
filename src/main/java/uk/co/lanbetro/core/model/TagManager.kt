package uk.co.lanbetro.core.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Html
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.io.File
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme

/**
 * Manages tags and their associated images
 */
object TagManager {
    /**
     * Parsed tags in page order. update() clears and refills this, and each tag's index is its
     * position here.
     */
    private val tags = mutableListOf<Tag>()

    /**
     * The page where the tags are defined
     */
    private var page: PageBundle? = null

    /**
     * The page that contains tag definitions
     */
    private val pageId: String? = Theme.getInstance().run {
        if (has("modules.tag.page")) {
            getString("modules.tag.page")
        } else {
            null
        }
    }

    /**
     * The image scale
     */
    private val imageScale = Theme.getInstance().run {
        if (has("modules.tag.image_scale")) {
            getInt("modules.tag.image_scale")
        } else {
            3
        }
    }

    /**
     * The image density
     */
    private var imageDensity = imageScale * 163

    /**
     * Update the tag list
     * @param context A valid context
     */
    fun update(context: Context) {
        // With no tag page configured, return before the clear so any existing tags stay in place.
        if (pageId == null) {
            return
        }

        // Clear the current tags
        tags.clear()

        // The tags are already cleared, so if the bundle or its HTML cannot be loaded the list
        // stays empty while the previously stored page is kept.
        val page = LanbeTroBundleManager.getBundle(
            context,
            pageId,
            "PageBundles",
            "page",
            PageBundle::class.java) ?: return
        val contentItems = page.contentItems ?: return

        // Only the first data string of the first HTML content item is parsed; later HTML items
        // are ignored.
        val html = contentItems.firstOrNull {
            it.type == ContentType.HTML
        }?.data?.firstOrNull() ?: return

        // Store the page for later
        this.page = page

        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).lines()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html).lines()
        }

        var tagId: String? = null
        var tagName: String? = null
        var tagIconIndex: Int? = null
        var tagList: Boolean? = null
        var tagCategory: TagCategory? = null

        // Matches a header such as "[trail_start]". The id may hold only letters, digits and
        // underscores.
        val tagMatcher = Regex("\\[([_a-zA-Z0-9]+)]")

        for (line in text) {
            val match = tagMatcher.find(line)

            // A new header ends the previous entry, so flush the fields gathered so far before
            // starting the next tag.
            if (match != null && match.groups.size > 1) {
                // The tag id
                addTag(tagId, tagName, tagIconIndex, tagList, tagCategory)
                tagId = match.groupValues[1]
                tagName = null
                tagIconIndex = null
                tagList = null
                tagCategory = null
            } else {
                // A limit of 2 keeps any further colons inside the value, e.g. "name: A: B" gives
                // the value "A: B".
                val parts = line.split(":", limit = 2)

                if (parts.count() == 2) {
                    // Keys are matched case-insensitively; values are compared exactly.
                    val key = parts[0].trim().lowercase()
                    val value = parts[1].trim()

                    when (key) {
                        "name" -> tagName = value
                        "icon" -> tagIconIndex = value.toIntOrNull()
                        "list" -> tagList = value == "true"
                        "category" -> {
                            // Only the exact value "trailStart" selects TRAIL_START; any other
                            // category becomes PLACE.
                            tagCategory = if (value == "trailStart") {
                                TagCategory.TRAIL_START
                            } else {
                                TagCategory.PLACE
                            }
                        }
                        // Other values are not supported at the moment
                    }
                }
            }
        }

        // The last entry has no following header to flush it.
        addTag(tagId, tagName, tagIconIndex, tagList, tagCategory)
    }

    /**
     * Get all the tags
     * @return A list of tags
     */
    fun allTags(): List<Tag> {
        // Return a copy so callers cannot change the stored list.
        return tags.toList()
    }

    /**
     * Get all the places that have the given tags
     * @param context A valid context
     * @param tags The tags
     * @return A list of place bundles
     */
    fun placesWithTags(
        context: Context,
        tags: List<Tag>
    ): List<PageBundle> {
        // Get the tag ids
        val listIds = tags.map {
            it.tagId
        }.toSet()

        // Get all the place bundles
        val places = LanbeTroBundleManager.getBundles(
            context,
            "PageBundles",
            "place",
            PageBundle::class.java) as List<PageBundle>

        // A place matches when any of its badge groups equals any requested tag id.
        return places.filter {
            it.badgeGroups.any { groupId ->
                groupId in listIds
            }
        }
    }

    /**
     * Get the place ids with the given tags
     * @param context A valid context
     * @param tags The list of tags
     */
    fun placeIdsWithTags(context: Context, tags: List<Tag>): List<String> {
        return placesWithTags(context, tags).map {
            it.bundleId
        }
    }

    /**
     * Get the image for the given place tag
     *  @param tag The tag
     *  @param type The type of image to load
     *  @return The relevant image file or null
     */
    fun imageFileForTag(tag: Tag, type: TagImageType): File? {
        // Images come from the page stored by the last successful update(); before that there is
        // nothing to return.
        val page = page ?: return null

        // Find all the images on the page
        val images = page.contentItems?.filter {
            it.type == ContentType.IMAGE
        } ?: return null

        // The icon index counts only IMAGE items, in page order. An index of -1, meaning no icon,
        // is handled by getOrNull.
        if (tag.iconIndex >= images.size) return null

        // Get the relevant image
        val name = images.getOrNull(tag.iconIndex)?.data?.firstOrNull() ?: return null

        // Load the location of the file
        return page.getImagePath(name).takeIf {
            // Give null rather than a path to a file that is not on disk.
            it.exists()
        }
    }

    /**
     * Get the bitmap from the given file
     * @param context A valid context
     * @param file The file to load
     * @return A bitmap or null
     */
    private fun bitmapFromFile(context: Context, file: File): Bitmap? {
        val options = BitmapFactory.Options()
        val metrics = context.applicationContext.resources.displayMetrics

        options.inScreenDensity = metrics.densityDpi
        options.inTargetDensity = metrics.densityDpi
        // The image is treated as drawn at imageScale * 163 dpi, e.g. 489 for the default scale of
        // 3, and the decoder scales it to the screen's densityDpi.
        options.inDensity = imageDensity

        return BitmapFactory.decodeFile(file.path, options)
    }

    /**
     * Get the image for the given place tag
     * @param context A valid context
     *  @param tag The tag
     *  @param type The type of image to load
     *  @return An image or null
     */
    fun bitmapForTag(context: Context, tag: Tag, type: TagImageType): Bitmap? =
        imageFileForTag(tag, type)?.run {
            bitmapFromFile(context,this)
        }

    /**
     * If several tags share an id, only the first parsed one is used.
     */
    fun imageFileForTagId(tagId: String, type: TagImageType): File? =
        tags.firstOrNull {
            it.tagId == tagId
        }?.run {
            imageFileForTag(this, type)
        }

    fun bitmapForTagId(context: Context, tagId: String, type: TagImageType): Bitmap? =
        tags.firstOrNull {
            it.tagId == tagId
        }?.run {
            bitmapForTag(context, this, type)
        }

    fun imageFileForPlace(place: PageBundle, type: TagImageType): File? {
        return when(type) {
            // Order of preference: the media library pin, then the named pin file if it exists,
            // then the first badge group whose tag has an image.
            TagImageType.MAP_PIN -> {
                val mediaLibraryPin = place.mediaLibraryPin

                if (mediaLibraryPin != null && mediaLibraryPin.isNotEmpty()) {
                    MediaLibrary.pathForImageNamed(mediaLibraryPin)
                } else {
                    // Try to load the pin from an image
                    place.pinName?.takeUnless {
                        it.isEmpty()
                    }?.run {
                        val mediaFile = MediaLibrary.pathForImageNamed(this)

                        // The pin name is set but its file is missing, so fall back to the tag
                        // images.
                        if (mediaFile?.exists() == true) {
                            mediaFile
                        } else {
                            // Check tag images
                            place.badgeGroups.mapNotNull {
                                imageFileForTagId(it, type)
                            }.firstOrNull()
                        }
                    } ?: run {
                        // The pin name is null or empty.
                        place.badgeGroups.mapNotNull { tagId ->
                            imageFileForTagId(tagId, type)
                        }.firstOrNull()
                    }
                }
            }

            TagImageType.BADGE -> {
                place.badgePath.takeIf {
                    it.exists()
                } ?: run {
                    // This recursion stops because the MAP_PIN branch never asks for BADGE.
                    imageFileForPlace(place, TagImageType.MAP_PIN)
                }
            }
        }
    }

    /**
     * Load the trail start pin icon
     * @param context A valid context
     * @param trail The trail
     * @return A drawable or null
     */
    fun bitmapDescriptorForTrailStart(context: Context, trail: TrailBundle): BitmapDescriptor? {
        // Check the badge
        trail.badgeGroups.forEach {
            // The first badge group naming a TRAIL_START tag decides the result; a null bitmap is
            // returned as is, without trying the later fallbacks.
            tags.firstOrNull { tag ->
                tag.tagId == it && tag.category == TagCategory.TRAIL_START
            }?.run {
                return bitmapForTag(context, this, TagImageType.MAP_PIN)?.run {
                    BitmapDescriptorFactory.fromBitmap(this)
                }
            }
        }

        MediaLibrary.bitmapDescriptorWithName(trail.mediaLibraryTrailStartPinName, true, imageScale)?.run {
            return this
        }

        val theme = Theme.getInstance()

        // Load the trail pin from legacy properties
        val trailPinResource = theme.getDrawableResourceFromFilename(context, trail.pin)

        // A resource id of 0 means no drawable was found.
        if (trailPinResource != 0) {
            return BitmapDescriptorFactory.fromResource(trailPinResource)
        }

        // Load the default drawable
        val defaultPin = if (theme.has("modules.map.map_pin_route_start")) {
            theme.getDrawableResource(context, "modules.map.map_pin_route_start")
        } else {
            theme.getDrawableResource(context, "modules.map.map_pin_default")
        }

        // Return the default pin
        if (defaultPin != 0) {
            return BitmapDescriptorFactory.fromResource(defaultPin)
        }

        return null
    }

    /**
     * Load the map pin bitmap for the given place
     * @param context A valid context
     * @param place The place they want the map pin bitmap for
     * @return A bitmap or null
     */
    fun bitmapForPlace(context: Context, place: PageBundle, type: TagImageType): Bitmap? =
        imageFileForPlace(place, type)?.run {
            bitmapFromFile(context, this)
        }

    private fun addTag(
        tagId: String?,
        tagName: String?,
        tagIconIndex: Int?,
        tagList: Boolean?,
        tagCategory: TagCategory?) {
        // Entries without an id or a name are dropped.
        if (tagId == null || tagName == null) return

        // Defaults for missing fields: iconIndex -1 (no icon), list true, category PLACE.
        val tag = Tag(
            tagId = tagId,
            name = tagName,
            iconIndex = tagIconIndex ?: -1,
            list = tagList ?: true,
            order = tags.size,
            image = null,
            category = tagCategory ?: TagCategory.PLACE
        )

        // Add the tag to the list
        tags.add(tag)
    }
}
