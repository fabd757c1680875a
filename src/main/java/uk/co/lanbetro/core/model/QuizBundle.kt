/*
 * Loads a quiz bundle's localized JSON into a Quiz and finds the quiz that belongs to a trail.
 * loadBundle reads the string at localizedPathToBundle, parses it with Gson and stamps the bundle
 * id on the result; associatedQuizId scans the quiz bundles in the Quizzes container for one whose
 * linked trail id equals the trail's bundleId.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import trikita.log.Log
import uk.co.lanbetro.core.activities.classes.SDMetaLoader

class QuizBundle internal constructor(context: Context?, bundleId: String?, container: String?) :
        LanbeTroBundle(context, bundleId, container, true) {

    val tag = "QuizBundle"

    var quiz: Quiz? = null

    override fun loadBundle() {
        val quizData = try {
            SDMetaLoader.loadString(localizedPathToBundle)
        } catch (exception: Exception) {
            Log.e(tag, "Could not load quiz bundle $bundleId")
            // On a load failure quiz is left as it was, which is null for a fresh bundle, so
            // callers must cope with a missing quiz.
            return
        }
        val gson = Gson()
        quiz = gson.fromJson(quizData)
        quiz?.bundleId = bundleId
    }

    companion object {
        const val TYPE = "quiz"
        const val CONTAINER = "Quizzes"

        fun associatedQuizId(context: Context, trail: TrailBundle?): String? {
            // A null trail or no linked quiz yields null; if several quizzes link to the same
            // trail, only the first is returned.
            return if (trail == null) {
                null
            } else {
                LanbeTroBundleManager.getBundles(context, CONTAINER, TYPE, QuizBundle::class.java)
                        .firstOrNull { it.quiz?.linkedTrailId == trail.bundleId }?.bundleId
            }
        }
    }
}
