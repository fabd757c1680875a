/*
 * Keeps each user's place check-ins, visit times and badges in a private SharedPreferences file
 * named "CheckIn". Per-place keys are built as prefix + "_" + bundleId, and badges are stored as
 * string sets of place ids and group labels. determineIfCanCheckIn compares the fused provider's
 * last location with the place's trigger radius and falls back on the visit time that
 * trackUserVisitedPlace records. checkInToday counts at most one check-in per calendar day. The
 * reset methods remove those same keys in one editor batch.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import trikita.log.Log
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme

class CheckInManager(aContext: Context) {
    private val context = aContext.applicationContext
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(aContext)

    private val PREFS = "CheckIn"
    private val PREF_CHECKIN_PLACE_PREFIX = "PLACE_CHECKIN_"
    private val PREF_CHECKIN_DATE_PREFIX = "PLACE_DATE_"
    private val PREF_VISIT_TIME_PREFIX = "VISIT_TIME_"
    private val PREF_PLACE_BADGES = "PLACE_BADGES_"
    private val PREF_GROUP_BADGES = "GROUP_BADGES_"

    /**
     * The answer arrives asynchronously through completion. It is true inside triggerRadius or
     * when the last visit falls within the theme's location_valid_for seconds; for example, 3600
     * becomes a 3,600,000 ms window.
     */
    fun determineIfCanCheckIn(pageBundle: PageBundle, completion: (Boolean) -> Unit) {
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            val distance: Double = pageBundle.getDistanceFrom(location)
            val timeSinceLastVisit: Long = timeSinceLastVisit(pageBundle)
            Log.d(CheckInManager::class.java.name, "determineIfCanCheckIn: Distance " + distance + ", timeSinceLastVisit " + timeSinceLastVisit)
            completion(distance <= pageBundle.triggerRadius
                    || timeSinceLastVisit < Theme.getInstance().getInt("modules.location_alerts.location_valid_for") * 1000)
        }
        .addOnFailureListener {
            Log.d(CheckInManager::class.java.name, "determineIfCanCheckIn: failed to get location")
            // Without a location, only the recent-visit window can allow a check-in.
            val timeSinceLastVisit: Long = timeSinceLastVisit(pageBundle)
            completion(timeSinceLastVisit < Theme.getInstance().getInt("modules.location_alerts.location_valid_for") * 1000)
        }

    }

    fun numberOfCheckIns(pageBundle: PageBundle?): Int {
        // A null bundle or a place never checked in to both give 0.
        return pageBundle?.let { preferences().getInt(PREF_CHECKIN_PLACE_PREFIX + "_" + it.bundleId, 0) } ?: 0
    }

    fun checkedInToday(pageBundle: PageBundle): Boolean {
        // A place with no stored date counts as not checked in today.
        val lastDate = preferences().getString(PREF_CHECKIN_DATE_PREFIX + "_" + pageBundle.bundleId, null) ?: return false
        return todayDateString() == lastDate
    }

    /**
     * The count goes up and today's date is stored only on the first call of the day; later calls
     * that day return false and change nothing.
     */
    fun checkInToday(pageBundle: PageBundle): Boolean {
        val numberOfCheckIns: Int = numberOfCheckIns(pageBundle)
        return if (!checkedInToday(pageBundle)) {
            preferences().edit().putInt(PREF_CHECKIN_PLACE_PREFIX + "_" + pageBundle.bundleId, numberOfCheckIns + 1).apply()
            preferences().edit().putString(PREF_CHECKIN_DATE_PREFIX + "_" + pageBundle.bundleId, todayDateString()).apply()
            true
        } else {
            false
        }
    }

    fun trackUserVisitedPlace(pageBundle: PageBundle) {
        // This epoch-millisecond time feeds timeSinceLastVisit, visitedToday and the check-in
        // window.
        preferences().edit().putLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, System.currentTimeMillis()).apply()
        AnalyticsManager.event(AnalyticsEvent("PlaceVisited", pageBundle.bundleId))
    }

    fun timeSinceLastVisit(pageBundle: PageBundle): Long {
        // A place never visited reads as 0, so the result is the whole current epoch time and lies
        // beyond any ordinary window.
        val lastTime = preferences().getLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, 0)
        return System.currentTimeMillis() - lastTime
    }

    fun visitedToday(pageBundle: PageBundle): Boolean {
        val lastTime = preferences().getLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, 0)
        val lastDate = Date(lastTime)
        val lastCal = Calendar.getInstance()
        lastCal.time = lastDate
        val todayCal = Calendar.getInstance()
        todayCal.time = Date()
        // Era, year and day of year are compared in the default calendar and time zone; a place
        // never visited dates to 1970 and gives false.
        return lastCal[Calendar.ERA] == todayCal[Calendar.ERA]
                && lastCal[Calendar.YEAR] == todayCal[Calendar.YEAR]
                && lastCal[Calendar.DAY_OF_YEAR] == todayCal[Calendar.DAY_OF_YEAR]
    }

    private fun todayDateString(): String {
        // The yyyyMMdd string uses the default time zone, so the "day" in checkedInToday follows
        // device time; Locale.US keeps the digits ASCII.
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun awardUserBadgeForPlace(place: PageBundle): Boolean {
        if (!userHasBadgeForPlace(place)) {
            val preferences = preferences()
            // The stored set is copied before it is changed, because SharedPreferences must not
            // have its returned set changed in place; the new set is then written back.
            val placeIds: MutableSet<String> = preferences.getStringSet(PREF_PLACE_BADGES, setOf())!!.toMutableSet()
            placeIds.add(place.bundleId)
            preferences.edit().putStringSet(PREF_PLACE_BADGES, placeIds).apply()
            AnalyticsManager.event(AnalyticsEvent("BadgeAwarded", place.bundleId, null))
            return true
        }
        return false
    }

    fun userHasBadgeForPlace(pageBundle: PageBundle): Boolean {
        val placeIds: Set<String?> = preferences().getStringSet(PREF_PLACE_BADGES, setOf()
    )!!
        return placeIds.contains(pageBundle.bundleId)
    }

    fun userHasBadgeForBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        val groupIds: Set<String?> = preferences().getStringSet(PREF_GROUP_BADGES, setOf())!!
        // Group badges are keyed by label, so two groups with the same label share one badge.
        return groupIds.contains(badgeGroup.label)
    }

    fun userHasAllBadgesInBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        // True only when the count of badged places equals numberOfPlaces exactly.
        return numberOfBadgesUserHasInBadgeGroup(badgeGroup) == badgeGroup.numberOfPlaces
    }

    fun numberOfBadgesUserHasInBadgeGroup(badgeGroup: BadgeGroup): Int {
        return badgeGroup.places.count { userHasBadgeForPlace(it) }
    }

    fun awardUserBadgeForBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        if (!userHasBadgeForBadgeGroup(badgeGroup)) {
            val preferences = preferences()
            val groupIds: MutableSet<String> = preferences.getStringSet(PREF_GROUP_BADGES, setOf())!!.toMutableSet()
            groupIds.add(badgeGroup.label)
            preferences.edit().putStringSet(PREF_GROUP_BADGES, groupIds).apply()
            AnalyticsManager.event(AnalyticsEvent("BadgeAwarded", badgeGroup.label, null))
            return true
        }
        return false
    }

    /**
     * One editor clears the group badge and, for each place in the group, its badge, visit time,
     * check-in count and check-in date; everything is written by the single apply at the end.
     */
    fun resetAllUserBadgesInBadgeGroup(badgeGroup: BadgeGroup) {
        val preferences = preferences()
        val preferencesEditor = preferences.edit()

        // Remove group badge...
        val groupIds: MutableSet<String> = preferences.getStringSet(PREF_GROUP_BADGES, setOf())!!.toMutableSet()
        groupIds.remove(badgeGroup.label)
        preferencesEditor.putStringSet(PREF_GROUP_BADGES, groupIds)

        // Remove single place badges...
        val placeIds: MutableSet<String> = preferences.getStringSet(PREF_PLACE_BADGES, setOf())!!.toMutableSet()
        for (place in badgeGroup.places) {
            placeIds.remove(place.bundleId)

            preferencesEditor.remove(PREF_VISIT_TIME_PREFIX + "_" + place.bundleId)
            preferencesEditor.remove(PREF_CHECKIN_PLACE_PREFIX + "_" + place.bundleId)
            preferencesEditor.remove(PREF_CHECKIN_DATE_PREFIX + "_" + place.bundleId)
        }
        preferencesEditor.putStringSet(PREF_PLACE_BADGES, placeIds)

        preferencesEditor.apply()
    }

    /**
     * Only visit and check-in keys are cleared here; place and group badges stay.
     */
    fun resetPlaceChecksInForWaypointsOnTrail(trail: TrailBundle) {
        val preferences = preferences()
        val preferencesEditor = preferences.edit()
        for (placeId in trail.placeIdsWithLinkedWaypoints) {
            preferencesEditor.remove(PREF_VISIT_TIME_PREFIX + "_" + placeId)
            preferencesEditor.remove(PREF_CHECKIN_PLACE_PREFIX + "_" + placeId)
            preferencesEditor.remove(PREF_CHECKIN_DATE_PREFIX + "_" + placeId)
        }
        preferencesEditor.apply()
    }
}
