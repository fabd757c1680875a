/*
 * Loads a survey bundle's metadata as a raw string and parses it with Gson, through Kotson's
 * reified fromJson, into a Survey kept in data. If loading throws, it logs and returns, leaving
 * data null, so callers must handle a missing survey.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import trikita.log.Log
import uk.co.lanbetro.core.activities.classes.SDMetaLoader

class SurveyBundle(context: Context, bundleId: String, container: String) : LanbeTroBundle(context, bundleId, container, true) {
    val tag = "SurveyBundle"

    var data: Survey? = null

    companion object {
        const val CONTAINER = "Surveys"
        const val TYPE = "survey"
    }

    override fun loadBundle() {
        val data: String
        try {
            data = SDMetaLoader.loadString(localizedPathToBundle)
        }
        catch (e: Exception) {
            Log.e(tag, "Could not load survey bundle $bundleId")
            return
        }

        val gson = Gson()

        this.data = gson.fromJson<Survey>(data)
    }
}
