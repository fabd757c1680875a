/*
 * Quiz definition filled by Gson: intro texts, questions, an order value, and an optional link to
 * a trail read from the "trail" key.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

class Quiz {
    @SerializedName("trail")
    var linkedTrailId: String? = null
    @SerializedName("order")
    val order: Int? = null

    /**
     * Has no SerializedName, so Gson only fills it from a key named bundleId;
     * QuizBundle.loadBundle overwrites it after parsing.
     */
    var bundleId: String = ""
    @SerializedName("title")
    var title: String = ""
    @SerializedName("intro_title")
    var introTitle = ""
    @SerializedName("intro_body")
    var introBody = ""
    @SerializedName("intro_dismiss")
    var introDismiss = ""
    @SerializedName("overview_instructions")
    var overviewInstructions = ""
    @SerializedName("all_correct_body")
    var allCorrectBody = ""
    @SerializedName("questions")
    var questions: List<QuizQuestion> = listOf()
}
