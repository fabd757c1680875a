/*
 * Fetches the theme-configured WordPress taxonomy files into a private cache, rebuilds content
 * bundles from them and reports the outcome to the listener. downloadUpdates queues one Download
 * per URL, passing the stored last-updated date, and the Downloader calls back
 * onDownloadsCompleted. In head-only mode that callback only reports whether any download was
 * updated. Otherwise it parses every cached taxonomy, creates bundles for each one, deletes
 * database bundles that were not recreated, and only then saves the new last-updated times in
 * shared preferences. Downloads, urls and taxonomyNames are matched by index.
 */
package uk.co.lanbetro.core.wordpress

import android.content.Context
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import java.io.File
import java.util.Date
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

/**
 * Downloads and processes WordPress taxonomies
 */
class WordPressUpdater(context: Context, val listener: OnWordPressUpdateCompletedListener, private val headOnly: Boolean): OnDownloadsCompleteListener {

    /**
     * Downloads are written here and readTaxonomyNamed reads from the same directory.
     */
    private val cacheDir: File = context.getDir("wp", Context.MODE_PRIVATE)
    /**
     * Paired by index with urls, so the taxonomy at index i is expected to come from urls[i].
     */
    private val taxonomyNames: List<String>
    private val urls: List<String>
    private val downloader = Downloader(context, this, headOnly)
    private val bundleDatabase = BundleDatabase.getInstance()
    private lateinit var bundleCreator: WordPressBundleCreator
    private val prefs = context.getSharedPreferences("WordPressUpdater", Context.MODE_PRIVATE)
    val gson = Gson()

    init {
        val rootDir = StorageManager.getDir(context)?.absolutePath

        if(rootDir != null) {
            val theme = Theme.getInstance()
            // Without this key both lists stay empty, so downloadUpdates queues nothing.
            if(theme.has("modules.wordpress.taxonomies")) {
                taxonomyNames = theme.getList("modules.wordpress.taxonomies", String::class.java)
                urls = theme.getList("modules.wordpress.urls", String::class.java)
            } else {
                taxonomyNames = listOf()
                urls = listOf()
            }
            bundleCreator = WordPressBundleCreator(context, rootDir)
        } else {
            // No storage directory: nothing to update
            taxonomyNames = listOf()
            urls = listOf()
            bundleCreator = WordPressBundleCreator(context, "")
        }
    }

    fun downloadUpdates() {
        urls.forEach {
            val url = it
            // For example, ".../tags.json" is saved as "tags.json", which readTaxonomyNamed finds
            // only for a taxonomy named "tags".
            val filename = url.substringAfterLast("/")
            val localFile = File(cacheDir, filename)
            // With no stored time the date is null and the flag is false.
            downloader.addDownload(Download(url, localFile, lastUpdated(url), lastUpdated(url) != null))
        }
        downloader.startDownloads()
    }

    private fun readAllTaxonomies(): Map<String, WordPressTaxonomy> {
        val taxonomies = mutableMapOf<String, WordPressTaxonomy>()

        taxonomyNames.forEach {
            val data = readTaxonomyNamed(it)
            if (data != null) {
                taxonomies.put(it, data)
            }
        }

        return taxonomies
    }

    private fun readTaxonomyNamed(taxonomyName: String) = readTaxonomyFromFile(File(cacheDir, "$taxonomyName.json"))

    /**
     * Any read or parse failure gives null, and the whole update then fails, with no bundles
     * built or cleaned up.
     */
    private fun readTaxonomyFromFile(file: File): WordPressTaxonomy? {
        return try {
            val text = file.readText()
            gson.fromJson<WordPressTaxonomy>(text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Taxonomies cannot be updated independently as we need to keep track of other records.
     */
    private fun updateAllBundles(): Boolean {
        val taxonomies = readAllTaxonomies()
        // A missing or unparseable taxonomy makes the counts differ, and this returns before any
        // bundle is created.
        if (taxonomies.size != taxonomyNames.size) return false
        // gather the entries of all taxonomies
        val allEntries = mutableListOf<WordPressEntry>()
        // Entries from every taxonomy are gathered first, so each taxonomy's bundles are built
        // with the entries of all the others.
        taxonomies.forEach {
            allEntries.addAll(it.value.entries)
        }

        taxonomies.forEach {
            val taxName = it.key
            val taxonomy = it.value

            val createdBundleIds = bundleCreator.createBundles(taxonomy, taxName, allEntries)
            // Each taxonomy is cleaned up right after its own bundles are created, using the ids
            // returned for it.
            cleanUpOldBundles(createdBundleIds, taxName)
        }

        return true
    }

    private fun cleanUpOldBundles(createdBundleIds: List<String>, taxonomyName: String) {
        // iterate old entries in db but not in new entries and call bundleDatabase.deleteBundle
        if (bundleDatabase != null) {
            val existingRows = bundleDatabase.queryMetadata("taxonomy", "name", taxonomyName)
            // A bundle that was not recreated in this run is removed from the database and its
            // folder is deleted.
            val deletedRows = existingRows.filter { it.bundleId !in createdBundleIds }
            deletedRows.forEach {
                bundleDatabase.deleteBundle(it.bundleId)
                File(bundleCreator.pageBundleWriter.bundlesRootPath, it.bundleId).deleteRecursively()
            }
        }
    }

    private fun lastUpdated(url: String): Date? {
        // A stored value of 0 is treated as absent and read back as null.
        val millis = prefs.getLong(lastUpdatedKey(url), 0L)
        return if (millis == 0L) null else Date(millis)
    }

    private fun lastUpdatedKey(url: String) = "wordpress.lastUpdated_$url"

    private fun storeLastUpdated(url: String, date: Date) {
        prefs.edit().putLong(lastUpdatedKey(url), date.time).apply()
    }

    override fun onDownloadsCompleted(downloads: List<Download>) {
        if(headOnly) {
            listener.onWordPressUpdateCompleted(downloads.any { it.updated })
        } else {
            // The checks run in this order, so updateAllBundles, which changes bundles on disk,
            // runs only when every download succeeded and the counts match.
            if (!downloads.all { it.success } || downloads.size != taxonomyNames.size || !updateAllBundles()) {
                listener.onWordPressUpdateCompleted(false)
                return
            }

            // bundles have been updated, so record the last-updated times and then complete
            var isUpdateNecessary = false
            // Times are stored only after the bundles are rebuilt, so a failed run sends the old
            // dates again next time.
            taxonomyNames.indices.forEach { index ->
                val download = downloads[index]
                if(download.updated) {
                    // An updated download with no date still counts as an update, but nothing is
                    // stored for its URL.
                    download.lastUpdated?.let {lastUpdated ->
                        val url = urls[index]
                        storeLastUpdated(url, lastUpdated)
                    }
                    isUpdateNecessary = true
                }
            }

            listener.onWordPressUpdateCompleted(isUpdateNecessary)
        }
    }
}
