/*
 * Outcomes of a trail password check, selecting access or the prompt shown.
 */
package uk.co.lanbetro.core.modules.trails

enum class PasswordResultType {
    NO_MATCHING_PASSWORD,
    INVALID_PASSWORD,
    MATCHED,
    NO_PASSWORD_REQUIRED,
    PASSWORD_WRONG_DATE
}
