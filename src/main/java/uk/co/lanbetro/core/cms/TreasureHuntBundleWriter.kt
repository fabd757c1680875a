/*
 * Serialises a treasure hunt bundle to a per-language metadata.json file and reports the
 * directories it used. Directory paths are built from the root name, the bundle id and the
 * writer's language value. The contents and images directories are handled before writing, and the
 * returned map gives callers the base, language and images paths.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import uk.co.lanbetro.core.model.TreasureHuntBundle

class TreasureHuntBundleWriter (aFileManager: FileManager) : BundleWriter(aFileManager){

    override fun getBundlesRootPath(): String {
        return "TreasureHunts"
    }

    fun writeBundle(treasureHuntBundle: TreasureHuntBundle) : Map<PathType, String> {
        var paths = HashMap<PathType, String>()
        // For example, bundle id "h1" with language "en" gives
        // "TreasureHunts/h1/en/metadata.json".
        val baseDirectory = getBundlesRootPath() + "/" + treasureHuntBundle.bundleId
        val languageDirectory = baseDirectory + "/" + language
        val bundleFilePath = languageDirectory + "/" + "metadata.json"
        val contentsDirectory = languageDirectory + "/" + "contents"
        val contentsImagesDirectory = contentsDirectory + "/" + "images"
        // Only the images directory and its parent are passed, and no call is made directly for
        // the base or language directory.
        for (p in arrayListOf(contentsDirectory, contentsImagesDirectory)){
            createDirectoryIfNeededAtPath(p)
        }

        var json = JSONObject()
        try {
            json.put("id", treasureHuntBundle.bundleId)
            json.put("title", treasureHuntBundle.title)
            json.put("instructions", treasureHuntBundle.instructions)
            // "reward" and each item's "beacon" are written only when non-null, so readers must
            // treat them as optional keys.
            if (treasureHuntBundle.rewardId != null){
                json.put("reward",treasureHuntBundle.rewardId)
            }
            val jsonArray = JSONArray()
            for(item in treasureHuntBundle.items){
                val jsonitem = JSONObject()
                jsonitem.put("id", item.itemId)
                jsonitem.put("name", item.itemName)
                jsonitem.put("image", item.imageName)
                jsonitem.put("url", item.url)
                if(item.beacon != null){
                    jsonitem.put("beacon", item.beacon)
                }
                jsonArray.put(jsonitem)
            }
            json.put("items", jsonArray)
        } catch (e1: JSONException) {

            // A JSONException stops filling the object, but the partly built JSON is still written
            // below.
            e1.printStackTrace()
        }

        fileManager.writeToFile(json, bundleFilePath)

        // The map's EnBase entry holds the language directory for whatever language is set, not
        // only English.
        paths[PathType.Base] = baseDirectory
        paths[PathType.EnBase] = languageDirectory
        paths[PathType.Images] = contentsImagesDirectory

        return paths

    }
}
