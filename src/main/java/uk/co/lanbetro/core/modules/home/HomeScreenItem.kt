/*
 * Holds one home-screen button's image path, description and target string. The intent method
 * parses that string and passes it to buildIntentFromUrl.
 */
package uk.co.lanbetro.core.modules.home

import android.content.Context
import android.content.Intent

import java.net.URI

import uk.co.lanbetro.core.utils.buildIntentFromUrl

data class HomeScreenItem(val imagePath: String, val description: String, val uriString: String) {
    fun intent(context: Context): Intent? {
        // URI.create throws IllegalArgumentException when the string is not a valid URI.
        val uri = URI.create(uriString)
        return buildIntentFromUrl(context, uri, null)
    }
}
