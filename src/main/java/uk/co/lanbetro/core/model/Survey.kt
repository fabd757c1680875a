/*
 * Plain data holder for a survey, filled by Gson in SurveyBundle; text fields default to empty
 * strings, optional link and action fields to null, questions to an empty list.
 */
package uk.co.lanbetro.core.model

class Survey {
    var title = ""
    var instructions = ""
    var collection = ""
    var availability = SurveyAvailability()

    var linkTitle: String? = null
    var linkUrl: String? = null

    var submitConfirmTitle = ""
    var submitConfirmMessage = ""
    var submitConfirmButton = ""
    var submitThankyou = ""

    var submitActionTitle: String? = null
    var submitActionUrl: String? = null

    var missingTitle = ""
    var missingMessage = ""

    var questions = emptyList<SurveyQuestion>()
}
