/*
 * Writes a content theme bundle's metadata.json under Themes/<bundleId>/<language>, creates its
 * contents and images folders, and returns the bundle, language and images paths keyed by
 * BundleWriter.PathType.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.ContentThemeBundle

class TourBundleWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {

    override fun getBundlesRootPath(): String = "Themes"

    fun writeBundle(tourBundle: ContentThemeBundle) : Map<BundleWriter.PathType, String> {
        val bundlePath = bundlesRootPath + "/" + tourBundle.bundleId
        // Example: bundle "abc" with language "en" gives Themes/abc/en, so metadata goes to
        // Themes/abc/en/metadata.json.
        val basePath = "$bundlePath/$language"
        val metaPath = "$basePath/metadata.json"

        val contentPath = "$basePath/contents"
        val imagePath = "$contentPath/images"

        val paths = arrayOf(contentPath, imagePath)

        for (p in paths) {
            createDirectoryIfNeededAtPath(p)
        }

        val metaJSON = JSONObject()
        // A JSONException is only printed, so whatever fields were already set are still written
        // below.
        try {
            metaJSON.put("id", tourBundle.bundleId)
            metaJSON.put("title", tourBundle.title)
            metaJSON.put("description", tourBundle.description)
            metaJSON.put("image", tourBundle.image)
            metaJSON.put("subtitle", tourBundle.subtitle)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        fileManager.writeToFile(metaJSON, metaPath)

        // The contents path is created but not returned; callers get only the bundle, language and
        // images paths.
        return hashMapOf(
                BundleWriter.PathType.Base to bundlePath,
                BundleWriter.PathType.EnBase to basePath,
                BundleWriter.PathType.Images to imagePath
        )
    }
}
