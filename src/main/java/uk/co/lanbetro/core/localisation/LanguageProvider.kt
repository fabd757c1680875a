/*
 * Looks up translated strings by key, giving null when absent, and reports availability.
 */
package uk.co.lanbetro.core.localisation

interface LanguageProvider {

    fun stringForIdentifier(identifier: String): String?

    fun isAvailable(): Boolean

}
