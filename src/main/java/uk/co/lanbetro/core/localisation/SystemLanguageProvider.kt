/*
 * Looks up each key as the name of an app string resource, so results follow the resources'
 * current locale, and it is always available.
 */
package uk.co.lanbetro.core.localisation

import android.content.Context

/**
 * Language provider backed by the app's string resources
 */
class SystemLanguageProvider(context: Context) : LanguageProvider {

    private val context = context
    private val packageName = context.packageName

    /**
     * LanguageProvider interface
     */

    override fun isAvailable() = true


    override fun stringForIdentifier(identifier: String): String? {
        val stringId = context.resources.getIdentifier(identifier, "string", packageName)
        // getIdentifier returns 0 when no string resource has that name; that case yields null.
        val localised =  if (stringId != 0) {
            context.resources.getString(stringId)
        } else null

        return localised
    }

}
