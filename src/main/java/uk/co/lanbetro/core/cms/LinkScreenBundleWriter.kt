/*
 * Writes a link-screen bundle to storage. It creates the bundle's contents and images folders
 * under LinkScreens/<bundleId>/<language>. It then serialises the title, link groups and feeds
 * into a metadata.json beside the contents folder, and returns the paths it used, keyed by path
 * type. Directory creation and file writing go through helpers inherited from BundleWriter.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.LinkScreenBundle

class LinkScreenBundleWriter(
    aFileManager: FileManager,
) : BundleWriter(aFileManager) {

    fun writeBundle(linkScreenBundle: LinkScreenBundle): Map<BundleWriter.PathType, String> {

        val basePath = "LinkScreens/${linkScreenBundle.bundleId}"
        val baseEnPath = "$basePath/$language"
        val metadataPath = "$baseEnPath/metadata.json"
        val contentPath = "$baseEnPath/contents"
        val imagesPath = "$contentPath/images"

        val paths = arrayOf(
            contentPath,
            imagesPath,
        )

        for (path in paths) {
            createDirectoryIfNeededAtPath(path)
        }

        val root = JSONObject()
        try {
            root.put("title", linkScreenBundle.title)

            val groupsArray = JSONArray()
            for (group in linkScreenBundle.groups) {
                val groupObject = JSONObject()
                groupObject.put("title", group.title)

                val groupItemsArray = JSONArray()
                for (item in group.items) {
                    // Each item destructures into image, description and link by component order,
                    // so reordering the item class's properties would change which value lands
                    // under each key.
                    val (image, description, link) = item
                    val itemObject = JSONObject()
                    itemObject.put("image", image)
                    itemObject.put("description", description)
                    itemObject.put("link", link)
                    groupItemsArray.put(itemObject)
                }
                groupObject.put("items", groupItemsArray)

                groupsArray.put(groupObject)
            }
            root.put("groups", groupsArray)

            val feedsArray = JSONArray()
            for (feed in linkScreenBundle.feeds) {
                // Feed URLs are stored under format keys such as "rss1.0", alongside a per-feed
                // limit.
                val (id, title, rss10, rss09, atom10, limit) = feed
                val feedObject = JSONObject()
                feedObject.put("id", id)
                feedObject.put("title", title)
                feedObject.put("rss1.0", rss10)
                feedObject.put("rss0.9", rss09)
                feedObject.put("atom1.0", atom10)
                feedObject.put("limit", limit)
                feedsArray.put(feedObject)
            }
            root.put("feeds", feedsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        fileManager.writeToFile(root, metadataPath)

        // The contents path itself is not returned; callers get the base, language and images
        // paths.
        return hashMapOf(
            BundleWriter.PathType.Base to basePath,
            BundleWriter.PathType.EnBase to baseEnPath,
            BundleWriter.PathType.Images to imagesPath,
        )
    }
}
