/*
 * Holds one survey question. Unset fields default to a 240-character limit, required, not
 * horizontal and no link.
 */
package uk.co.lanbetro.core.model

class SurveyQuestion {
    var id = ""
    var title = ""
    var text = ""
    var maxLength: Int? = 240
    var type: String? = null
    var optional: Boolean? = false
    var options: List<SurveyOption> = emptyList()
    var horizontal: Boolean? = false
    var cumulativeHighlighting: Boolean? = false
    var linkTitle: String? = null
    var linkUrl: String? = null
}
