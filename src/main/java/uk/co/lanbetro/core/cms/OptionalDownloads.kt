package uk.co.lanbetro.core.cms

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PremiumContentManager
import uk.co.lanbetro.core.model.TrailBundle

/**
 * Class for determining whether or not to download audio/image assets based on whether the user
 * holds the appropriate subscription or credential (or if the asset falls under mandatory
 * download requirements)
 */
class OptionalDownloads(private val context: Context) {
    /**
     * Asset paths are made relative to this root, so download paths must start with it.
     */
    private val basePath: String = LanbeTroBundleManager.rootBundlesPath(context).absolutePath
    private val gson = Gson()
    /**
     * Parsed assets.json lists keyed by place bundle id. Only files that exist are cached, so a
     * missing file is checked again on every lookup.
     */
    private val assetsCache: MutableMap<String, List<BundleAsset>> = mutableMapOf()

    /**
     * Filters a list of assets based on whether or not they're required to be downloaded
     */
    fun filterDownloads(downloads: List<DownloadableAsset>): List<DownloadableAsset> {
        return downloads.filter {
            isDownloadRequired(it)
        }
    }

    /**
     * Checks (by looking up the assets.json file from the same directory as the asset) to see if an
     * asset is required to be downloaded
     */
    private fun isDownloadRequired(download: DownloadableAsset): Boolean {
        // Media library assets are always downloaded and skip the assets.json lookup.
        if (download.isMediaLibraryAsset) return true
        val asset = getAssets(download).find {
            // Matches on path suffix, so the first entry whose path ends with the relative path
            // wins.
            it.path.endsWith(download.relativePath)
        }
        // An asset with no entry in assets.json is treated as required, not skipped.
        return asset == null || !asset.isOptional || userOwnsAnyBundleId(asset.premiumBundleIds)
    }

    /**
     * Returns true if the given trail is either:
     * - A premium trail that is purchased/free
     * - A non-premium trail marked for download by the user
     * - A non-premium trail that is not in the "_od" badge group
     */
    fun trailIsAvailableToUser(trail: TrailBundle): Boolean = if (PremiumContentManager.isTrailPremium(trail)) {
        PremiumContentManager.isTrailPurchasedOrFree(context, trail)
    } else {
        val bundleId = trail.bundleId
        // Trails in the "_od" badge group are only available once marked for download
        isTrailMarkedForDownload(bundleId) || !trail.badgeGroups.contains("_od")
    }

    private fun userOwnsAnyBundleId(bundleIds: List<String>): Boolean {
        return bundleIds.any {
            // A bundle marked for download counts the same as a purchased one.
            PremiumContentManager.isInAppProductPurchased(context, it) || isTrailMarkedForDownload(it)
        }
    }

    /**
     * Returns true if the user wants the given trail to be downloaded
     */
    fun isTrailMarkedForDownload(bundleId: String): Boolean =
        prefs().getStringSet(MARKED_PREF, emptySet())?.contains(bundleId) == true

    /**
     * Marks the given trail for download
     */
    fun markTrailForDownload(bundleId: String) {
        // The set from getStringSet is copied before changing it, because SharedPreferences must
        // not have its returned set modified.
        val current = prefs().getStringSet(MARKED_PREF, null)?.toMutableSet() ?: mutableSetOf()
        current.add(bundleId)
        prefs().edit().putStringSet(MARKED_PREF, current).apply()
    }

    /**
     * Unmarks the given trail for download - optionally delete the files too
     */
    fun unmarkTrailForDownload(trail: TrailBundle, deleteFiles: Boolean) {
        val current = prefs().getStringSet(MARKED_PREF, null)?.toMutableSet() ?: mutableSetOf()
        current.remove(trail.bundleId)
        prefs().edit().putStringSet(MARKED_PREF, current).apply()
        when {
            deleteFiles -> {
                deleteOptionalAssets(trail)
            }
        }
    }

    private fun deleteOptionalAssets(trail:TrailBundle) {
        // Two levels above the bundle path is the root that asset paths are relative to.
        trail.pathToBundle.parentFile?.parentFile?.let { rootPath ->
            trail.placeIdsWithLinkedWaypoints.forEach { placeId ->
                val assetsFile = File(File(File(rootPath, "PageBundles"), placeId), "assets.json")
                getAssets(placeId, assetsFile).forEach { asset ->
                    if (asset.isOptional) {
                        // Only optional assets are removed; required ones stay on disk.
                        File(rootPath, asset.path).takeIf { it.exists() }?.delete()
                    }
                }
            }
        }
    }

    /**
     * Checks to see if the given download requires considering the user's purchase status by looking for
     * a parent assets.json file and parsing its contents
     */
    private fun getAssets(download: DownloadableAsset): List<BundleAsset> {
        download.path?.let { path ->
            val pathComponents = path.drop(basePath.length).split(File.separator).filter { it.isNotEmpty() }
            // Needs a file below a "place" directory; any other layout returns no assets.
            if (pathComponents.size > 2 && pathComponents[1].startsWith("place")) {
                val bundleId = pathComponents[1]
                return if (assetsCache.containsKey(bundleId)) {
                    assetsCache[bundleId]!!
                } else {
                    val assetsPath = listOf(basePath, pathComponents[0], pathComponents[1], "assets.json").joinToString(File.separator)
                    getAssets(bundleId, File(assetsPath))
                }
            }
        }
        return emptyList()
    }

    private fun getAssets(bundleId: String, assetsPath: File): List<BundleAsset> {
        return if (assetsPath.exists()) {
            val assetsJson = assetsPath.readText()
            val type = object : TypeToken<List<BundleAsset>>() {}.type
            // Malformed JSON throws here and nothing is cached.
            val assets = gson.fromJson<List<BundleAsset>>(assetsJson, type)
            assetsCache[bundleId] = assets
            assets
        } else emptyList()
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "OptionalDownloads"
        private const val MARKED_PREF = "MARKED_PREF"
    }
}
