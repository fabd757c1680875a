/*
 * Loads a theme bundle's metadata from a JSON file at the localized bundle path. It keeps the
 * subtitle, description and image here, and sets the id and title through the base bundle.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log
import org.json.JSONObject
import uk.co.lanbetro.core.activities.classes.SDMetaLoader

class ContentThemeBundle(context: Context?, bundleId: String?, container: String?) :
    LanbeTroBundle(context, bundleId, container, true) {
    private val TAG = "ContentThemeBundle"
    var subtitle: String? = null
    var description: String? = null
    var image: String? = null
    override fun loadBundle() {
        val obj: JSONObject = try {
            SDMetaLoader.load(getLocalizedPathToBundle())
        } catch (e: Exception) {
            Log.e(TAG, "Could not load content theme bundle " + getBundleId())
            return
        }
        // Read the values from the JSON object and set them in the attributes
        setBundleId(obj.getString("id"))
        setTitle(obj.getString("title"))
        description = obj.getString("description")
        subtitle = obj.getString("subtitle")
        image = obj.getString("image")
        // mError is cleared only after every field has been read.
        mError = false
    }

    companion object {
        val TYPE = "theme"
        val CONTAINER = "Themes"
    }
}
