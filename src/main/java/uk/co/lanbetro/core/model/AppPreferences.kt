/*
 * Typed properties over a private SharedPreferences file, each reading or writing a single key.
 * Setters use apply, so writes are saved in the background. Flags default to false when unset, and
 * lastUpdatedOnServer defaults to Date(0), the epoch, until a time is stored.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.SharedPreferences
import java.util.Date
import uk.co.lanbetro.core.theme.Theme

class AppPreferences(private val context: Context) {
    private val PREF = "AppPreferences"
    companion object {
        const val PREF_LOCATION_DENIED_ALERT_SHOWN = "location_denied_alert_shown"
        const val PREF_TREASURE_HUNT_INTRO_SHOWN = "treasure_hunt_intro_shown"
        const val PREF_MAP_KEY_SHOWN = "map_key_shown"
        const val PREF_LAST_UPDATED_ON_SERVER = "last_updated_on_server"
        const val PREF_PARTIAL_SYNC_SECTIONS = "partial_sync_sections"
        const val PREF_SHOWN_BADGES_INTRO = "shown_badges_intro"
    }

    var isLocationDeniedAlertShown: Boolean
        get() = preferences().getBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, false)
        set(value) {
            preferences().edit().putBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, value).apply()
        }

    var isTreasureHuntIntroShown: Boolean
        get() = preferences().getBoolean(PREF_TREASURE_HUNT_INTRO_SHOWN, false)
        set(value) {
            preferences().edit().putBoolean(PREF_TREASURE_HUNT_INTRO_SHOWN, value).apply()
        }

    var isMapKeyShown: Boolean
        get() = preferences().getBoolean(PREF_MAP_KEY_SHOWN, false)
        set(value) {
            preferences().edit().putBoolean(PREF_MAP_KEY_SHOWN, value).apply()
        }

    var lastUpdatedOnServer: Date
        get() = Date(preferences().getLong(PREF_LAST_UPDATED_ON_SERVER, 0))
        set(value) {
            preferences().edit().putLong(PREF_LAST_UPDATED_ON_SERVER, value.time).apply()
        }

    var partialSyncSections: Set<String>
        get() {
            // The theme list is read on every get, even when a value is already stored. With
            // nothing stored, the default is a set holding only the first id from
            // modules.partial_sync.section_ids, and first() throws if that list is empty. toSet
            // copies the result, so callers never hold the set that SharedPreferences returned.
            val defaults = Theme.getInstance().getList("modules.partial_sync.section_ids", String::class.java)
            return preferences().getStringSet(PREF_PARTIAL_SYNC_SECTIONS, setOf(defaults.first()))?.toSet() ?: emptySet()
        }
        set(value) {
            preferences().edit().putStringSet(PREF_PARTIAL_SYNC_SECTIONS, value).apply()
        }

    var shownBadgesIntro: Boolean
        get() = preferences().getBoolean(PREF_SHOWN_BADGES_INTRO, false)
        set(value) {
            preferences().edit().putBoolean(PREF_SHOWN_BADGES_INTRO, value).apply()
        }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }
}
