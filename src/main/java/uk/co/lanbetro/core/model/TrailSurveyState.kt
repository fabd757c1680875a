/*
 * Defines three trail survey states: not available, available and completed.
 */
package uk.co.lanbetro.core.model

enum class TrailSurveyState {
    NOT_AVAILABLE,
    AVAILABLE,
    COMPLETED
}
