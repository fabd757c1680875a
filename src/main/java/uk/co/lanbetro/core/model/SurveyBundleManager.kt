/*
 * Loads the survey bundles on construction and keeps each survey's progress in private shared
 * preferences, as one encoded SurveyState string per survey, or per survey and trail when a
 * collection is passed. Right after loading, an availability pass runs with empty type and data
 * and with notifications off. Later calls to updateSurveyAvailability with an event type and data
 * unlock matching surveys, save the flag and can notify the user. The trail survey is chosen by a
 * theme key, and the companion keeps one pending request trail id in the same preferences file.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.theme.Theme

class SurveyBundleManager(context: Context) {

    /**
     * Replaced once in init and read by every lookup, so a survey missing from the bundles is
     * never found.
     */
    var surveys: List<SurveyBundle> = emptyList()
    val completionManager: TrailCompletionManager = TrailCompletionManager(context)

    init {
        surveys = LanbeTroBundleManager.getBundles(
            context, "Surveys", "survey", SurveyBundle::class.java).toList()
        // Unlocks silently whatever surveys shouldUnlock accepts for empty type and data.
        updateSurveyAvailability(context, "", "", false)
    }

    fun survey(surveyID: String): SurveyBundle? {
        return surveys.firstOrNull { it.bundleId == surveyID }
    }

    fun updateSurveyAvailability(
        context: Context,
        type: String,
        data: String,
        raiseNotifications: Boolean = true
    ) {
        surveys.forEach { survey ->
            val state = retrieveSurveyState(context, survey)
            // Surveys already available are skipped, so each survey is saved and announced at most
            // once.
            if (!state.isAvailable) {
                val availability = survey.data?.availability
                // A survey with no data or no availability rule is never unlocked here.
                if (availability?.shouldUnlock(type, data) == true) {
                    state.isAvailable = true
                    updateSurveyState(context, survey, state)
                    if (raiseNotifications) {
                        NotificationHelper.showSurveyAvailableNotification(context, survey)
                    }
                }
            }
        }
    }

    fun retrieveSurveyState(context: Context, survey: SurveyBundle, collection: String? = null): SurveyState {
        val sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encodedState = sharedPref.getString(surveyStateKey(survey, collection), "") ?: ""
        // Only per-trail lookups have a fallback: with nothing stored for trail "t1", the state is
        // available exactly when t1 is completed, unsubmitted and without answers. Without a
        // collection, the empty string decodes as unavailable.
        if (encodedState.isEmpty() && collection != null) {
            return SurveyState().apply { isAvailable = completionManager.isTrailCompleted(collection) }
        } else {
            return SurveyState.decode(encodedState)
        }
    }

    fun updateSurveyState(context: Context, survey: SurveyBundle, state: SurveyState, collection: String? = null) {
        val encoded = state.encode()
        val key = surveyStateKey(survey, collection)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, encoded).apply()
    }

    fun trailSurveyState(context: Context, trailId: String): TrailSurveyState {
        // Gives NOT_AVAILABLE when no trail survey is configured or found.
        return trailSurvey()?.let {
            val state = retrieveSurveyState(context, it, trailId)
            // Submission is checked first, so a submitted survey reports COMPLETED.
            when {
                state.isSubmitted -> TrailSurveyState.COMPLETED
                state.isAvailable -> TrailSurveyState.AVAILABLE
                else -> TrailSurveyState.NOT_AVAILABLE
            }
        } ?: TrailSurveyState.NOT_AVAILABLE
    }

    fun trailSurvey(): SurveyBundle? {
        val theme = Theme.getInstance()
        if (!theme.has("modules.surveys.trail_survey")) {
            return null
        }
        // A configured id that matches no loaded bundle also yields null.
        val surveyId = theme.getString("modules.surveys.trail_survey")
        return surveys.firstOrNull { it.bundleId == surveyId }
    }

    private fun surveyStateKey(survey: SurveyBundle, collection: String?): String {
        // For example, bundle "s1" with collection "t1" gives "survey_s1_t1", and without a
        // collection it gives "survey_s1".
        collection?.let { return "survey_${survey.bundleId}_$it" }
        return "survey_${survey.bundleId}"
    }

    companion object {
        const val PREFS = "SurveyPrefs"
        private const val REQUEST_PREF = "RequestPref"

        fun scheduleSurveyRequest(context: Context, trailId: String) {
            val sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Overwrites any earlier request, so only one trail id is pending at a time.
            sharedPref.edit().putString(REQUEST_PREF, trailId).apply()
        }

        fun scheduledSurveyRequest(context: Context): String? {
            val sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return sharedPref.getString(REQUEST_PREF, null)
        }

        fun cancelScheduledSurveyRequest(context: Context) {
            val sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            sharedPref.edit().remove(REQUEST_PREF).apply()
        }
    }
}
