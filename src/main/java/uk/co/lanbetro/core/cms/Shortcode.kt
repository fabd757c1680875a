/*
 * Pairs a compiled regex with an optional fixed replacement string or replacer function.
 */
package uk.co.lanbetro.core.cms

class Shortcode(regexString: String,
                                    val replacementString: String?,
                                    val replacer: ((List<String>) -> String)?) {
        val regex = Regex(regexString)
    }
