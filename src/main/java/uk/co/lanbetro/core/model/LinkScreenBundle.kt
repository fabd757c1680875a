/*
 * Loads a link-screen bundle's metadata JSON into groups of linked image items and a list of feed
 * definitions. loadBundle first resets both lists, reads the file through SDMetaLoader, then
 * parses groups before feeds. mError is cleared only after both parse completely.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.home.Feed
import uk.co.lanbetro.core.modules.home.HomeScreenGroup
import uk.co.lanbetro.core.modules.home.HomeScreenItem

class LinkScreenBundle(context: Context?, bundleId: String, container: String?) :
    LanbeTroBundle(context, bundleId, container, true) {
    val TAG = "LinkScreenBundle"

    /**
     * These are lateinit: setupWithoutLoadingBundle must run before they are read, or reading them
     * throws.
     */
    lateinit var groups: MutableList<HomeScreenGroup>
    lateinit var feeds: MutableList<Feed>

    override fun setupWithoutLoadingBundle() {
        super.setupWithoutLoadingBundle()

        groups = ArrayList()
        feeds = ArrayList()
    }

    override fun loadBundle() {
        // Starts from empty lists, so a failed load leaves empty collections rather than
        // uninitialized ones.
        setupWithoutLoadingBundle()
        val json: JSONObject
        try {
            json = SDMetaLoader.load(localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(TAG, "Could not load link screen bundle $bundleId")
            // Returns without touching mError, which keeps its earlier value.
            return
        }

        try {
            groups = ArrayList()
            val groupsArray = json.getJSONArray("groups")
            for (i in 0 until groupsArray.length()) {
                val groupObject = groupsArray.getJSONObject(i)
                // getString, getJSONArray and getInt throw JSONException for any missing key,
                // which stops the rest of the parse; groups already added stay in the list.
                val groupName = groupObject.getString("title")
                val items: MutableList<HomeScreenItem> = ArrayList()
                val itemsArray = groupObject.getJSONArray("items")
                for (j in 0 until itemsArray.length()) {
                    val itemObject = itemsArray.getJSONObject(j)
                    val imageJson = itemObject.getString("image")
                    // Image names are resolved under the images folder of the bundle content, so
                    // "a.png" becomes the absolute path of images/a.png there.
                    val imageFile = File(File(pathToBundleContent, "images"), imageJson)
                    val image = imageFile.absolutePath
                    val description = itemObject.getString("description")
                    val link = itemObject.getString("link")

                    val item = HomeScreenItem(image, description, link)
                    items.add(item)
                }

                val group = HomeScreenGroup(groupName, items.toTypedArray())
                groups.add(group)
            }

            feeds = ArrayList()
            val feedsArray = json.getJSONArray("feeds")
            for (i in 0 until feedsArray.length()) {
                val feedObject = feedsArray.getJSONObject(i)
                val feedId = feedObject.getString("id")
                val title = feedObject.getString("title")
                val rss1_0 = feedObject.getString("rss1.0")
                val rss0_9 = feedObject.getString("rss0.9")
                val atom1_0 = feedObject.getString("atom1.0")
                // Every feed must have all three feed URL keys and an integer limit.
                val limit = feedObject.getInt("limit")

                val feed = Feed(feedId, title, rss1_0, rss0_9, atom1_0, limit)
                feeds.add(feed)
            }

            mError = false
        } catch (e: JSONException) {
            Log.e(TAG, "Error loading link screen bundle $bundleId: $e")
        }
    }

    companion object {
        /**
         * Type and container names for this bundle kind, the same kind of string pair that
         * PlaceHelper passes to LanbeTroBundleManager.getBundle.
         */
        val TYPE: String = "linkscreen"
        val CONTAINER: String = "LinkScreens"
    }
}
