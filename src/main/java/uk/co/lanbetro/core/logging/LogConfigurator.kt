/*
 * Holds preference names for file logging, but isFileEnabled always returns false and setup does
 * nothing.
 */
package uk.co.lanbetro.core.logging

import android.content.Context

object LogConfigurator {
    val prefs = "LogConfigurator"
    val fileEnabledPref = "fileEnabled"

    fun isFileEnabled(context: Context) = false
    fun setFileEnabled(context: Context, enabled: Boolean) {}

    // Logging setup is currently disabled
    fun setup(context: Context) {
    }
}
