/*
 * An analytics event holds a name, an optional bundle id and an optional map of string attributes.
 * The companion constants are the names callers pass in. The two-argument constructor leaves the
 * attributes null, so any consumer must handle a null map as well as an empty one.
 */
package uk.co.lanbetro.core.modules.analytics

class AnalyticsEvent {

    /**
     * These strings are the names sent to each service. FirebaseService maps some of them onto
     * Firebase standard events and logs any other name unchanged.
     */
    companion object {
        const val EVENT_SURVEY = "Survey"
        const val EVENT_PAGE_QUESTION = "PageQuestion"
        const val EVENT_PLACE_VISITED = "PlaceVisited"
        const val EVENT_BEACON_CHECK_IN = "BeaconCheckIn"
        const val EVENT_ADDITIONAL_CONTENT_BANNER = "AdditionalContentBanner"
        const val EVENT_TRAIL_VIEWED = "TrailViewed"
        const val EVENT_TRAIL_CHECKIN = "TrailCheckIn"
        const val EVENT_TRAIL_COMPLETED = "TrailCompleted"
        /**
         * The string sent is TrailOverviewViewed, not the constant's own name, so receivers only
         * ever see that value.
         */
        const val EVENT_TRAIL_INFO_SCREEN_VIEWED = "TrailOverviewViewed"
        const val EVENT_TRAIL_DETAILS_SCREEN_VIEWED = "TrailDetailsViewed"
        const val EVENT_PLACE_VIEWED = "PlaceViewed"
        const val EVENT_PAGE_VIEWED = "PageViewed"
        const val EVENT_ROUTE_SECTION_COMPLETED = "RouteSectionCompleted"
        const val EVENT_SOUVENIR_PHOTO_TAKEN = "SouvenirPhotoTaken"
        const val EVENT_BADGE_AWARDED = "BadgeAwarded"
        const val EVENT_ADDITIONAL_CONTENT_VIEWED = "AdditionalContentViewed"
        const val EVENT_TWO_OR_MORE_QUESTIONS_CORRECT = "QuizTwoOrMoreQuestionsCorrect"
        const val EVENT_HALF_QUESTIONS_CORRECT = "QuizHalfQuestionsCorrect"
        const val EVENT_QUIZ_VIEWED = "QuizViewed"
        const val EVENT_HUNT_ITEM_UNLOCKED = "HuntItemUnlocked"
        const val EVENT_HUNT_INTRO_VIEWED = "HuntIntroViewed"
        const val EVENT_REWARD_ATTAINED = "RewardAttained"
        const val EVENT_NOTIFICATION_VIEWED = "NotificationViewed"
    }

    /**
     * FirebaseService matches this against the companion constants, and AnalyticsManager writes it
     * into its debug log.
     */
    val name: String
    /**
     * When this is null, FirebaseService omits the item id parameter.
     */
    val bundleId: String?
    val customAttributes: Map<String, String>?

    constructor(name: String, bundleId: String?) {
        this.name = name
        this.bundleId = bundleId
        this.customAttributes = null
    }

    /**
     * The attribute map is stored as passed in, and null is allowed here too.
     */
    constructor(name: String, bundleId: String?, customAttributes: Map<String, String>?) {
        this.name = name
        this.bundleId = bundleId
        this.customAttributes = customAttributes
    }

}
