/*
 * Records the survey answers as an analytics event tagged "Survey" and the collection name, and
 * does not store them anywhere else.
 */
package uk.co.lanbetro.core.modules.survey

import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class PlaceTrailsSurveySubmission(
    private val collection: String,
    private val viewModel: SurveyViewModel,
    private val listener: SurveySubmissionListener
) : SurveySubmission {
    override fun submit() {
        AnalyticsManager.event(
            AnalyticsEvent(
                "Survey",
                collection,
                viewModel.state.answers
             )
        )
        // Success is reported straight after logging, and this class never calls surveyError.
        listener.surveySent()
    }

    override fun shouldShowProgress(): Boolean {
        return false
    }
}
