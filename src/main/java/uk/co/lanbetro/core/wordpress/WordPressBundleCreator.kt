/*
 * Turns each entry of a WordPress taxonomy into a page bundle written to disk, then records it in
 * the shared BundleDatabase. The constructor gives the PageBundleWriter its own BundleFileManager,
 * so bundles are written under the given base path. createBundles builds each entry's body items,
 * writes the bundle, and then replaces its database record along with its metadata and images.
 * After the loop it registers the taxonomy's categories. When BundleDatabase.getInstance() returns
 * null, every database step is skipped but the files are still written.
 */
package uk.co.lanbetro.core.wordpress

import android.content.Context
import java.util.ArrayList
import java.util.Date
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.BundleBodyItemFactory
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.MediaItem
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.helpers.StringUtils
import uk.co.lanbetro.core.model.PageBundle

class WordPressBundleCreator(context: Context, basePath: String) {
    val pageBundleWriter: PageBundleWriter
    private val fileManager: BundleFileManager
    private val context: Context
    private val htmlGenerator: WordPressHTML

    init {
        fileManager = BundleFileManager(context, basePath)
        pageBundleWriter = PageBundleWriter(fileManager)
        htmlGenerator = WordPressHTML(context)
        // Only the application context is stored, and it is the one PageBundle receives; the file
        // manager and HTML generator get the context as passed in.
        this.context = context.getApplicationContext()
    }

    fun createBundles(
        taxonomy: WordPressTaxonomy,
        taxonomyName: String,
        allEntries: MutableList<WordPressEntry>
    ): MutableList<String> {
        val bundleDatabase: BundleDatabase? = BundleDatabase.getInstance()
        val bundleIds: MutableList<String> = ArrayList()

        for (entry in taxonomy.entries) {
            // An entry is a "place" only when both latitude and longitude exist, each taken from
            // metadata first and then from the entry; metadata latitude 51.5 plus entry longitude
            // -0.1 gives "place", while no longitude gives "page".
            val entryType = if ((entry.metadata.latitude ?: entry.latitude) != null) {
                (entry.metadata.longitude ?: entry.longitude)?.let { "place" } ?: "page"
            } else {
                "page"
            }

            // For slug "harbour" and id 42 this gives "place-harbour-42__wp__".
            val bundle = PageBundle(
                this.context,
                entryType + "-" + entry.slug + "-" + entry.entryId + "__wp__",
                "PageBundles"
            )
            // Type 0 marks a page and 1 marks a place.
            bundle.setType(if (entryType == "page") 0 else 1)

            if ((entry.metadata.latitude ?: entry.latitude) != null &&
                (entry.metadata.longitude ?: entry.longitude) != null
            ) {
                // The !! runs only when the metadata value is null, and the check above guarantees
                // the fallback is then non-null.
                bundle.setLatitude(entry.metadata.latitude ?: entry.latitude!!)
                bundle.setLongitude(entry.metadata.longitude ?: entry.longitude!!)
                bundle.setIncludeInDefaultMap(true)
            }

            bundle.setTitle(StringUtils.parseUnicode(entry.title))
            bundle.setSection(taxonomyName)
            // Badge groups are the slugs of the entry's categories, with the taxonomy name
            // appended last.
            bundle.setBadgeGroups(
                (badgeGroupNames(entry, taxonomy.categories) + taxonomyName).toTypedArray()
            )

            val bodyItems = ArrayList<BundleBodyItem>()
            val imageItems = ArrayList<WordPressImage>()
            val downloadables = ArrayList<DownloadableAsset>()

            entry.images?.let { imageGroups ->
                val mediaItems = ArrayList<MediaItem>()
                for (group in imageGroups) {
                    for (image in group) {
                        // Only "full" and "thumbnail" sizes are kept; full images feed the
                        // gallery, while thumbnails are only recorded as database images below.
                        if (listOf("full", "thumbnail").contains(image.sizeName)) {
                            imageItems.add(image)
                            if (image.sizeName == "full") {
                                mediaItems.add(MediaItem(image.url, null, image.altText, null))
                            }
                        }
                    }
                }
                if (mediaItems.isNotEmpty()) {
                    // The gallery's assets go to writeBundle as downloadables; a null gallery item
                    // adds nothing.
                    BundleBodyItemFactory.imageGalleryItem(mediaItems)?.let { item ->
                        bodyItems.add(item)
                        downloadables.addAll(item.assets)
                    }
                }
            }

            // The body runs in order: gallery, entry HTML (empty when null), favourites, book-now,
            // contacts, related places.
            bodyItems.add(BundleBodyItem.fromHTML(entry.html ?: ""))
            bodyItems.add(BundleBodyItem.fromHTML(WordPressHTML.htmlForFavouritesButton()))
            bodyItems.add(BundleBodyItem.fromHTML(htmlGenerator.htmlForBookNowButton(entry)))
            bodyItems.add(BundleBodyItem.fromHTML(htmlGenerator.htmlForContacts(entry)))

            // A first category id of -1 draws related places from allEntries; an empty id list
            // gives null and so uses only this taxonomy.
            val relatedEntries = if (entry.categoryIds.firstOrNull() == -1) allEntries else taxonomy.entries
            bodyItems.add(BundleBodyItem.fromHTML(htmlGenerator.htmlForRelatedPlaces(entry, relatedEntries)))

            this.pageBundleWriter.writeBundle(bundle, bodyItems, downloadables)

            // Any earlier record with this id is deleted before it is added again.
            bundleDatabase?.deleteBundle(bundle.bundleId)

            val subtitle = entry.metadata.date ?: bundle.subtitle
            // The stored text is the entry HTML with tags stripped by the regex, and a page gets
            // coordinates of 0.0.
            bundleDatabase?.addBundle(
                bundle.bundleId,
                entryType,
                bundle.title,
                subtitle,
                entry.html?.replace("<[^>]+>".toRegex(), "") ?: "",
                (entry.metadata.latitude ?: entry.latitude) ?: 0.0,
                (entry.metadata.longitude ?: entry.longitude) ?: 0.0
            )
            bundleDatabase?.addBundleMetadata(bundle.bundleId, "taxonomy", "name", taxonomyName)

            // Each category id becomes its own metadata row, stored as a string.
            for (categoryId in entry.categoryIds) {
                bundleDatabase?.addBundleMetadata(bundle.bundleId, "category", "name", categoryId.toString())
            }

            // Dates are added only when both are non-null and non-zero; they are treated as
            // seconds, so 86400 becomes Date(86400000).
            if ((entry.metadata.startDate ?: 0L) != 0L && (entry.metadata.endDate ?: 0L) != 0L) {
                bundleDatabase?.dateFormatter?.format(Date(entry.metadata.startDate!! * 1000))?.let {
                    bundleDatabase.addBundleMetadata(bundle.bundleId, "dates", "start", it)
                }
                bundleDatabase?.dateFormatter?.format(Date(entry.metadata.endDate!! * 1000))?.let {
                    bundleDatabase.addBundleMetadata(bundle.bundleId, "dates", "end", it)
                }
            }

            // The id is returned even when no database is available.
            bundleIds.add(bundle.bundleId)

            for (image in imageItems) {
                // The thumbnail is stored as "badge@2x.<ext>" at the bundle root; full images go
                // under contents/images/ with the file name taken from the URL.
                val path = if (image.sizeName == "thumbnail") {
                    "badge@2x." + image.fileExtension()
                } else {
                    "contents/images/" + BundleBodyItem.filenameFromUrlString(image.url)
                }
                bundleDatabase?.addImage(bundle.bundleId, "bundle", image.sizeName, image.url, path, image.fileSize, null)
            }
        }

        // Each category is stored with the first thumbnail under its "image" key, or with null.
        for (category in taxonomy.categories) {
            bundleDatabase?.addCategory(
                category.categoryId.toString(),
                taxonomyName,
                StringUtils.parseUnicode(category.name),
                category.images?.get("image")?.firstOrNull { it.sizeName == "thumbnail" }
            )
        }

        return bundleIds
    }

    /**
     * The result follows the order of the categories list, and entry ids with no matching category
     * are dropped.
     */
    private fun badgeGroupNames(entry: WordPressEntry, categories: List<WordPressCategory>): List<String> {
        return categories
            .filter { entry.categoryIds.contains(it.categoryId) }
            .map { it.slug }
    }
}
