/*
 * Gives access to the page, place and trail bundles. The db methods return raw rows from
 * BundleDatabase, filtered by type and by optional tags, or an empty list when there is no
 * database. The plural methods turn each row id into a loaded bundle through
 * LanbeTroBundleManager. icon() finds an icon file on disk for a bundle id and keeps the result in
 * a cache that every instance shares.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import java.io.File
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.DatabaseBundle
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.cms.TrailBundleWriter
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.storage.StorageManager

class Bundles(context: Context) {
    private val context = context.applicationContext
    private val database = BundleDatabase.getInstance()
    /**
     * Each writer gets its own BundleFileManager rooted at the storage directory; the !! throws if
     * StorageManager returns no directory.
     */
    private val pageBundleWriter = PageBundleWriter(BundleFileManager(context, StorageManager.getDir(context)!!.absolutePath))
    private val trailBundleWriter = TrailBundleWriter(BundleFileManager(context, StorageManager.getDir(context)!!.absolutePath))

    companion object {
        // Resolved icon paths per bundle id; "" marks a bundle known to have no icon
        private val iconCache: MutableMap<String, String?> = mutableMapOf()
    }

    fun dbPages(): List<DatabaseBundle> {
        return database?.queryAllBundles("page") ?: listOf()
    }

    fun pages(): List<PageBundle> {
        // mapNotNull silently drops any id whose bundle fails to load, so the result can be
        // shorter than dbPages().
        return dbPages().mapNotNull { page(it.id) }
    }

    fun dbPlaces(tags: List<String> = listOf()): List<DatabaseBundle> {
        return database?.queryAllBundles("place", tags) ?: listOf()
    }

    fun places(tags: List<String> = listOf()): List<PageBundle> {
        return dbPlaces(tags).mapNotNull { place(it.id) }
    }

    fun dbTrails(tags: List<String> = listOf()): List<DatabaseBundle> {
        return database?.queryAllBundles("trail", tags) ?: listOf()
    }

    fun trails(tags: List<String> = listOf()): List<TrailBundle> {
        return dbTrails(tags).mapNotNull { trail(it.id) }
    }

    fun tags(): List<String> {
        return database?.queryTags() ?: listOf()
    }

    fun page(bundleId: String): PageBundle? {
        return LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "page", PageBundle::class.java)
    }

    fun place(bundleId: String): PageBundle? {
        return LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "place", PageBundle::class.java)
    }

    fun trail(bundleId: String): TrailBundle? {
        return LanbeTroBundleManager.getBundle(context, bundleId, "Trails", null, TrailBundle::class.java)
    }

    fun icon(bundleId: String): String? {
        // A cached "" is a remembered miss and returns null without touching the disk; an absent
        // key falls through to the search.
        iconCache[bundleId]?.let {
            return if (it == "") null else it
        }

        val basePath: String
        // The id prefix picks the writer root, so "place42" is looked up under the page writer;
        // any other prefix returns null and is not cached.
        if (bundleId.startsWith("page") || bundleId.startsWith("place")) {
            basePath = pageBundleWriter.fileManager.fileFromRelativePath("${pageBundleWriter.bundlesRootPath}/$bundleId").absolutePath
        } else if (bundleId.startsWith("trail")) {
            basePath = trailBundleWriter.fileManager.fileFromRelativePath("${trailBundleWriter.bundlesRootPath}/$bundleId").absolutePath
        } else {
            return null
        }

        val lang = Localiser.currentLanguage
        val locations = arrayOf("$basePath/$lang", "$basePath/en", basePath)
        val names = arrayOf("badge@2x.png", "badge@2x.jpg", "icon@2x.png", "icon@2x.jpg")
        for (location in locations) {
            for (name in names) {
                val path = "$location/$name"
                if (File(path).exists()) {
                    iconCache[bundleId] = path
                    return path
                }
            }
        }

        // The miss is stored as "" so later calls skip the twelve file checks.
        iconCache[bundleId] = ""
        return null
    }
}
