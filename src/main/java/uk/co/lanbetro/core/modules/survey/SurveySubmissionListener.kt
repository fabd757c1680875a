/*
 * Completion callbacks for a submission: surveySent on success, surveyError on failure.
 */
package uk.co.lanbetro.core.modules.survey

interface SurveySubmissionListener {
    fun surveySent()
    fun surveyError()
}
