/*
 * Holds one answer choice: its id and the text shown for it.
 */
package uk.co.lanbetro.core.model

class SurveyOption {
    var id = ""
    var text = ""
}
