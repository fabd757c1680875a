/*
 * Each app analytics event becomes one Firebase Analytics logEvent call with a parameter Bundle.
 * Names for viewed places, trails, pages, additional content and notifications become the standard
 * view item event, with a content type. Souvenir, badge and quiz-score names become the unlock
 * achievement event, with an achievement id. Any other name is logged under its own string, with
 * only the optional item id.
 */
package uk.co.lanbetro.core.modules.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseService(context: Context) : AnalyticsService {

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun event(event: AnalyticsEvent) {
        val params = Bundle()
        // For example, bundle id 42 gives id-42, and a null id gives id-none. id-none can only
        // reach Firebase as the badge achievement id.
        val itemId = event.bundleId?.let { "id-$it" } ?: "id-none"
        // ITEM_ID is set only for a real bundle id, so it never carries id-none.
        if (event.bundleId != null) {
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        }
        // The when expression picks the Firebase event name and adds any extra parameters to
        // params as a side effect.
        val firebaseEvent = when (event.name) {
            AnalyticsEvent.EVENT_PLACE_VIEWED -> {
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "place")
                FirebaseAnalytics.Event.VIEW_ITEM
            }
            AnalyticsEvent.EVENT_TRAIL_VIEWED -> {
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "trail")
                FirebaseAnalytics.Event.VIEW_ITEM
            }
            AnalyticsEvent.EVENT_PAGE_VIEWED -> {
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "page")
                FirebaseAnalytics.Event.VIEW_ITEM
            }
            AnalyticsEvent.EVENT_ADDITIONAL_CONTENT_VIEWED -> {
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "additional_content")
                FirebaseAnalytics.Event.VIEW_ITEM
            }
            AnalyticsEvent.EVENT_NOTIFICATION_VIEWED -> {
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "notification")
                FirebaseAnalytics.Event.VIEW_ITEM
            }
            AnalyticsEvent.EVENT_SOUVENIR_PHOTO_TAKEN -> {
                params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "souvenir")
                FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
            }
            // Badge achievements are keyed by the bundle-derived id, so badges from different
            // bundles stay apart. Without a bundle id, every badge shares id-none.
            AnalyticsEvent.EVENT_BADGE_AWARDED -> {
                params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, itemId)
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "badge")
                FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
            }
            AnalyticsEvent.EVENT_TWO_OR_MORE_QUESTIONS_CORRECT -> {
                params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "quiz-two-or-more-correct")
                FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
            }
            AnalyticsEvent.EVENT_HALF_QUESTIONS_CORRECT -> {
                params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "quiz-half-correct")
                FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT
            }
            else -> event.name
        }
        // Only the item id and the parameters set in the matching branch are sent.
        analytics.logEvent(firebaseEvent, params)
    }

}
