/*
 * Looks up translated strings, content item lists and trail waypoints in a JSON document keyed by
 * source text. The constructor keeps only the object under "data". Every lookup first passes its
 * key through sanitiseKey, so a wrapped key and a bare key find the same entry.
 */
package uk.co.lanbetro.core.cms

import com.google.gson.Gson

import org.json.JSONObject

/**
 * A class to allow for translation lookup.
 */
class Translations{
    /*
    JSON should be in the format:
    {
        data: {
            "Translation text" : <lang>,
         ...
        }
    }
    */


    val json: JSONObject?

    constructor(jsonString: String) {
        // Stays null if the string is not valid JSON or has no "data" object, and the exception is
        // swallowed.
        var data: JSONObject? = null
        try{
            data = JSONObject(jsonString).getJSONObject("data")
        }catch (error: Exception){}
        // When json is null, every lookup below finds nothing.
        json = data

    }

    fun getString(key: String?): String? {
        // A null key returns null before any lookup.
        key ?: return null
        var str: String? = null
        var key = sanitiseKey(key)
        // A missing key, or a null json, returns null rather than throwing.
        if (json?.has(key) == true){
            str =  json!!.getString(key) as String
        }
        return str
    }

    /**
     * Returns null when the key is absent but an empty list when the key is present and no item
     * decodes, so callers can tell the two apart.
     */
    fun getContentItems(key: String): List<BundleContentItem>? {
        var key = sanitiseKey(key)
        var gson = Gson()
        var contentItems: MutableList<BundleContentItem>? = null
        if (json?.has(key) == true){
            contentItems = mutableListOf()
            var array = json!!.getJSONArray(key)
            var arrayLength = array.length()
            // For an empty array the range is 0..-1, so the loop does not run.
            for (i in 0..arrayLength - 1){
                try{
                    // Each element is re-serialised and decoded with Gson on its own, so one bad
                    // item is skipped and the rest are still kept.
                    var item: BundleContentItem = gson.fromJson(array.getJSONObject(i).toString(), BundleContentItem::class.java)
                    contentItems.add(item)
                }catch(ex : Exception){
                    print("Unable to decode content item: $ex")
                }
            }
        }
        return contentItems
    }


    /*
Reads the trail waypoints stored under the given key.
 */
    fun trailWaypoints(key: String) : List<TrailWaypoint>{
        // Unlike getContentItems, this returns an empty list, never null, when the key is absent.
        var key = sanitiseKey(key)
        var waypoints: MutableList<TrailWaypoint> = mutableListOf()
        if (json?.has(key) == true){
            var array = json!!.getJSONArray(key)
            var arrayLength = array.length()
            for (i in 0..arrayLength - 1){
                try{
                    var item = array.getJSONObject(i)
                    // Entries that lack "id" or "description" are dropped silently, while entries
                    // that throw are logged and skipped.
                    if (item.has("id") && item.has("description")){
                        var id = item.getString("id")
                        var description = item.getString("description")
                        waypoints.add(TrailWaypoint(id, description))
                    }

                }catch(ex : Exception){
                    print("Unable to decode waypoint item: $ex")
                }
            }
        }
        return waypoints
    }



    // Strips a surrounding "{$ ... $}" wrapper from the key, if present
    private fun sanitiseKey(key: String): String {
        var sanitised_key = key

        // For example, "{$welcome$}" becomes "welcome", and a key with only one of the two markers
        // is returned unchanged.
        if (key.startsWith("{$") && key.endsWith("$}")){
            sanitised_key = key.substring(2,key.length-2)
        }
        return sanitised_key

    }


}
