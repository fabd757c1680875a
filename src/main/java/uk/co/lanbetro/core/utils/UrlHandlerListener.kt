/*
 * Declares a callback that receives an intent for opening a URL and returns a Boolean.
 */
package uk.co.lanbetro.core.utils

import android.content.Intent

interface UrlHandlerListener {
    fun handleUrlOpenIntent(intent: Intent): Boolean
}
