/*
 * Gathers tag strings as compile-time constants in a companion object, so callers refer to them as
 * SpecialTags.NAME without an instance and can use them in when branches. Every value begins with
 * an underscore and several also end with one; matching code elsewhere depends on these exact
 * strings, so changing one changes what it matches.
 */
package uk.co.lanbetro.core.model

// Representations of special tags used throughout app
class SpecialTags {
    companion object {
        const val FRIEND_TAG = "_friend"
        const val NATURE_TAG = "_nature"
        const val TRAIL_COMPLETED = "_trailcompleted_"
        const val TRAIL_OPTIONAL_DOWNLOAD = "_od"
        const val CUSTOM_CSS = "_css_"
        const val PIN_ONLY = "_pinonly"
        const val HIDDEN = "_hidden"
        const val MAP_AUTO_ROTATE_CENTRE_BEHAVIOUR = "_autobehaviour"
        const val TRAIL_COLOR = "_trailcolor_"
        const val MAP_AUTO_ZOOM = "_autozoom"
        const val MAP_MANUAL_CHECKIN = "_manualcheckin"
        const val DISABLE_VEER_OFF_COURSE = "_trail_disable_veer"
        const val MAP_SATELLITE = "_map_satellite"
        const val PREMIUM_BUNDLE = "_bundle_"
        const val PREMIUM_PREFIX = "_premium_"
        const val PLACE_FAVOURITE = "__favourite_"
        const val PLAY_START_TRAIL_SOUND = "_notifycheckinsound_starttrail"
    }
}
