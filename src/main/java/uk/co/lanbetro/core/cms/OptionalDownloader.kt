/*
 * Lists the optional image assets a trail still needs. For each place that has linked waypoints,
 * it loads the place's page bundle, reads assets.json from that bundle, and keeps the optional
 * entries that have a URL and whose file is not yet under the bundles root. Places with no bundle
 * or no assets.json are skipped.
 */
package uk.co.lanbetro.core.cms

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

class OptionalDownloader {

    fun determineDownloadsFor(context: Context, trail: TrailBundle): List<DownloadableAsset> {
        val bundleDownloads = mutableListOf<DownloadableAsset>()
        val gson = Gson()
        val assetListType = object : TypeToken<List<BundleAsset>>() {}.type
        val lanbeTroRootPath = LanbeTroBundleManager.rootBundlesPath(context).absolutePath
        for (placeId in trail.placeIdsWithLinkedWaypoints) {
            LanbeTroBundleManager.getBundle(context, placeId, "PageBundles", "place", PageBundle::class.java)?.apply {
                val assetsJsonFile = File(pathToBundle, "assets.json")
                if (assetsJsonFile.exists()) {
                    val json = assetsJsonFile.readText()
                    val assetList: List<BundleAsset> = gson.fromJson(json, assetListType)
                    for (bundleAsset in assetList) {
                        // Required assets and entries with an empty URL cannot be offered as
                        // optional downloads.
                        if (!bundleAsset.isOptional || bundleAsset.url.isEmpty()) {
                            continue
                        }
                        val file = File(lanbeTroRootPath, bundleAsset.path)
                        if (file.exists()) {
                            continue
                        }
                        // Every entry is typed as an image, and its path is then replaced with the
                        // absolute location under the bundles root where the file should be
                        // written.
                        val asset = DownloadableAsset(bundleAsset.path, bundleAsset.url, DownloadableAsset.ContentType.Image)
                        asset.path = file.absolutePath
                        bundleDownloads.add(asset)
                    }
                }
            }
        }
        return bundleDownloads
    }
}
