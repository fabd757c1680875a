/*
 * Loads a reward bundle's metadata into Reward objects and records, per reward id, whether each
 * has been made available and whether it has been redeemed, as two string sets in the private
 * "RewardPrefs" file. loadBundle has to run before the other methods, because they all read the
 * lateinit rewards list. makeRewardAvailable and redeemReward only ever add ids, while
 * isRewardAvailable and isRewardRedeemable read those ids back against the loaded rewards. The
 * preference file name is fixed, so every RewardBundle instance shares the same two sets.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class RewardBundle(context: Context, bundleId: String, container: String) : LanbeTroBundle(context, bundleId, container, true) {
    val TAG = "RewardBundle"

    private val PREFS = "RewardPrefs"
    private val PREF_AVAILABLE_REWARDS = "AvailableRewards"
    private val PREF_REDEEMED_REWARDS = "RedeemedRewards"

    lateinit var rewards: List<Reward>

    companion object {
        val CONTAINER = "Rewards"
        val TYPE = "reward"
    }

    override fun loadBundle() {
        val data: JSONObject
        try {
            data = SDMetaLoader.load(localizedPathToBundle)
        }
        catch (e: Exception) {
            Log.e(TAG, "Could not load reward bundle $bundleId")
            return
        }

        val gson = Gson()

        // A missing or unreadable metadata file loads as an empty object, which gives no rewards.
        val rewardsFromJson: List<Reward> = gson.fromJson(data.optJSONArray("rewards")?.toString() ?: "[]", object : TypeToken<List<Reward>>() {}.type)
        rewards = rewardsFromJson
        // Points every parsed reward back at this bundle.
        rewards.forEach { it.inBundle = this }
    }

    fun makeRewardAvailable(rewardId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copy the stored set, since the instance returned by SharedPreferences must not be modified
        val availableRewards = prefs.getStringSet(PREF_AVAILABLE_REWARDS, mutableSetOf())?.toMutableSet()
        availableRewards?.add(rewardId)
        // Adding an id that is already stored leaves the set unchanged; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        prefs.edit().putStringSet(PREF_AVAILABLE_REWARDS, availableRewards ?: emptySet()).apply()
        AnalyticsManager.event(AnalyticsEvent("RewardAttained", rewardId))
    }

    fun isRewardAvailable(rewardId: String): Boolean {
        val reward = rewards.filter { it.rewardId == rewardId }.firstOrNull() ?: return false
        // A reward with no linked trail and no custom awarder counts as available as soon as it is
        // in the bundle; otherwise its id must already have been stored by makeRewardAvailable.
        if (reward.linkedTrailBundleId != null || reward.customAwarder) {
            val availableRewards = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(PREF_AVAILABLE_REWARDS, mutableSetOf())
            if (availableRewards?.contains(rewardId) != true) return false
        }
        return true
    }

    fun isRewardRedeemable(rewardId: String): Boolean {
        val reward = rewards.filter { it.rewardId == rewardId }.firstOrNull() ?: return false
        // An unknown id has already returned false; UNLIMITED rewards never read the redeemed set,
        // while a ONCE reward stays redeemable only until redeemReward stores its id.
        if (reward.usage == RewardUsage.UNLIMITED) return true
        val redeemedRewards = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(PREF_REDEEMED_REWARDS, mutableSetOf())
        return redeemedRewards != null && !redeemedRewards.contains(rewardId)
    }

    fun redeemReward(rewardId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copy the stored set, since the instance returned by SharedPreferences must not be modified
        val redeemedRewards = prefs.getStringSet(PREF_REDEEMED_REWARDS, mutableSetOf())?.toMutableSet()
        redeemedRewards?.add(rewardId)
        prefs.edit().putStringSet(PREF_REDEEMED_REWARDS, redeemedRewards ?: emptySet()).apply()
    }

    fun rewardForTrail(trail: TrailBundle): Reward? {
        // Returns the first reward whose linked trail bundle id equals this trail's, or null when
        // none matches.
        return rewards.filter { it.linkedTrailBundleId == trail.bundleId }.firstOrNull()
    }
}
