/*
 * One quiz question filled by Gson: its text, its answer options and an integer correct value that
 * defaults to 0.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

class QuizQuestion {
    @SerializedName("correct")
    var correct: Int = 0
    @SerializedName("text")
    var text = ""
    @SerializedName("options")
    var options: List<String> = listOf()
}
