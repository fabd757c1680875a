/*
 * Backend that sends survey answers; callers check shouldShowProgress before submit.
 */
package uk.co.lanbetro.core.modules.survey

interface SurveySubmission {
    fun shouldShowProgress(): Boolean
    fun submit()
}
