/*
 * Writes a list of rewards as one bundle on disk by serializing them with Gson into a
 * metadata.json under the language folder, and returns the paths callers use to find it.
 */
package uk.co.lanbetro.core.cms

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.model.Reward

class RewardWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {

    fun writeBundle(rewards: List<Reward>): Map<PathType, String> {
        // The bundle folder name is fixed, so each call writes to the same reward1 bundle.
        val bundlePath = "$bundlesRootPath/reward1"
        val languagePath = "$bundlePath/$language"
        val metadataPath = "$languagePath/metadata.json"
        val contentsPath = "$languagePath/contents"
        var bundlePaths: MutableMap<PathType, String> = HashMap()
        val paths = ArrayList<String>()
        paths.add(contentsPath)
        for (path in paths) {
            createDirectoryIfNeededAtPath(path)
        }
        val gson = Gson()
        // The Gson output is reparsed into a JSONArray so it can sit under the "rewards" key of
        // the written JSONObject.
        val rewardsArray = JSONArray(gson.toJson(rewards))
        val bundleMetadata = JSONObject()
        bundleMetadata.put("rewards", rewardsArray)
        fileManager.writeToFile(bundleMetadata, metadataPath)
        bundlePaths[PathType.Base] = bundlePath
        bundlePaths[PathType.EnBase] = languagePath
        bundlePaths[PathType.Images] = contentsPath
        return bundlePaths
    }

    override fun getBundlesRootPath(): String = "Rewards"
}
