package uk.co.lanbetro.core.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class TreasureHuntBundle : LanbeTroBundle {

    companion object {
        val TYPE = "hunt"
        val CONTAINER = "TreasureHunts"
    }

    constructor(context: Context?, bundleId: String?, container: String?) : super(
        context,
        bundleId,
        container,
        true
    )

    // MARK: -  Public properties

    lateinit var items: MutableList<TreasureHuntItem>
    var instructions: String? = null
    var rewardId: String? = null

    // MARK: - Private properties
    private val TAG = "TreasureHuntBundle"
    private val PREF = "TreasureHunt"

    // MARK: - Bundle Loading

    override fun loadBundle() {
        val data: JSONObject
        try {
            data = SDMetaLoader.load(localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(TAG, "Could not load treasure hunt bundle " + bundleId)
            return
        }

        // The id from the metadata replaces the constructor's bundleId, and item keys are built
        // from it.
        bundleId = data.getString("id")
        title = data.getString("title")
        instructions = data.getString("instructions")
        // A missing reward and an explicit JSON null both give null.
        rewardId = if (data.has("reward") &&
            !data.isNull("reward")
        ) data.getString("reward") else null
        items = ArrayList()

        val jsonItems = data.getJSONArray("items")
        // An empty items array gives the range 0..-1, so no items are added.
        for (i in 0..(jsonItems.length() - 1)) {
            val item = jsonItems.getJSONObject(i)
            val itemId = item.getString("id")
            val itemName = item.getString("name")
            val itemImage = item.getString("image")
            val itemUrl = item.getString("url")
            // In org.json, isNull is also true for an absent key, so a missing beacon gives null.
            val itemBeacon = if (!item.isNull("beacon")) item.getString("beacon") else null
            val hi = TreasureHuntItem(itemId, itemName, itemImage, itemUrl, itemBeacon)
            items.add(hi)
        }
        // This is reached only if every required field parsed, because getString and getJSONArray
        // throw on missing keys.
        mError = false
    }

    // MARK: - User Progress

    /*
        Checks in the shared preferences if this item has been unlocked
    */
    fun isItemUnlocked(item: TreasureHuntItem): Boolean {
        return preferences().getBoolean(itemKey(item), false)
    }

    /*
        Sets the shared preferences to let us know that this item has now been unlocked.
    */
    fun unlockItem(item: TreasureHuntItem) {
        // apply() writes asynchronously, so the unlock is not yet on disk when the analytics event
        // is sent.
        preferences().edit().putBoolean(itemKey(item), true).apply()
        val event = AnalyticsEvent(
            "HuntItemUnlocked",
            item.itemId, null
        )
        AnalyticsManager.event(event)
    }


    /*
        Checks shared preferences and returns true if the user has unlocked all items in this treasure
        hunt.
    */
    fun areAllItemsUnlocked(): Boolean {
        val unlockedItems = items.filter { isItemUnlocked(it) }

        // A hunt with no items counts as fully unlocked.
        return unlockedItems.size == items.count()
    }


    // MARK: - Private helper functions

    /*
        Returns a key to use when checking this item's unlock status
    */
    private fun itemKey(item: TreasureHuntItem): String {
        // All hunts share one preferences file, so the bundleId prefix keeps their items apart,
        // e.g. "hunt1" and "item3" give "hunt1_item3".
        return bundleId + "_" + item.itemId
    }

    /*
        Returns the preferences object to use when getting info about treasure hunts
    */
    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /*
        Remove all previous history of unlocked treasure hunt items.
    */
    fun reset() {
        // This clears the whole shared file, so it resets progress for every treasure hunt, not
        // just this one.
        preferences().edit().clear().apply()
    }
}
