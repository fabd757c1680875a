/*
 * Holds one survey's answers and flags and converts them to and from the semicolon-joined string
 * that SurveyBundleManager stores. encode writes an empty string for an unavailable survey.
 * Otherwise it writes a submitted flag and then id=answer entries. decode reads any non-empty
 * content as available.
 */
package uk.co.lanbetro.core.model

class SurveyState {
    var answers: Map<String, String> = mutableMapOf()
    var isAvailable = false
    var isSubmitted = false

    fun encode(): String {
        val naturalSeparated = mutableListOf<String>()
        // Flags
        if (isAvailable) {
            // For example, available and submitted with answers {q1: yes} encodes as "t;q1=yes".
            // When unavailable, answers are not written at all.
            naturalSeparated.add(if (isSubmitted) "t" else "f")
            // Answers
            answers.forEach { (id, answer) -> naturalSeparated.add("${id}=${answer}") }
        }
        return naturalSeparated.joinToString(";")
    }

    companion object {
        fun decode(encodedState: String): SurveyState {
            // Empty parts are dropped, so "" and ";;" both decode to a state that is not
            // available.
            val separated = encodedState.split(";").filter { it != "" }
            var availabilitySet = false
            var submittedFlag = false
            val answers = mutableMapOf<String, String>()
            if (separated.size == 1) { // Just availability set
                availabilitySet = true
                submittedFlag = separated[0] == "t"
            } else if (separated.size > 1) {
                availabilitySet = true
                submittedFlag = separated[0] == "t"
                for (i in 1 until separated.size) {
                    val answer = separated[i].split("=")
                    if (answer.size == 2) {
                        answers[answer[0]] = answer[1]
                    }
                    // Skip unparsable or empty answers
                }
            } // otherwise survey is not available yet

            return SurveyState().apply {
                this.answers = answers
                this.isAvailable = availabilitySet
                this.isSubmitted = submittedFlag
            }
        }
    }
}
