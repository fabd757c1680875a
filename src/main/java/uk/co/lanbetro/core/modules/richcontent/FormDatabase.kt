/*
 * Stores form field values as strings in a private SharedPreferences file, merging each update
 * into what is already saved.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.content.Context

object FormDatabase {
    private const val PREFS = "uk.co.lanbetro.core.modules.richcontent.prefs"

    fun update(context: Context, newValues: Map<String, String>) {
        // An empty update writes nothing.
        if (newValues.isEmpty()) return
        // New values override saved ones on duplicate keys. The editor then clears the file and
        // writes back the whole merged map, and apply saves it asynchronously.
        val oldValues = allValues(context).toMutableMap()
        oldValues.putAll(newValues)
        context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE).edit().clear().let { spEditor ->
            for ((key, value) in oldValues) {
                spEditor.putString(key, value)
            }
            spEditor.apply()
        }
    }

    fun allValues(context: Context): Map<String, String> {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).let { sp ->
            sp.all.map {
                // Non-string preference values are turned into text with toString, and null
                // becomes "".
                it.key to (it.value?.toString() ?: "")
            }.toMap()
        }
    }
}
