/*
 * Turns key:value text or a JSONObject into a string map. Its lookups return null when a key is
 * missing or its value cannot be parsed.
 */
package uk.co.lanbetro.core.model

import org.json.JSONObject
import java.util.Locale

class BundleMetadata(val metadata: Map<String, String>) {
    fun string(key: String) = metadata[key]

    fun float(key: String) = metadata[key]?.toFloatOrNull()
    fun int(key: String) = metadata[key]?.toIntOrNull()

    fun hasAll(keys: List<String>) = keys.all { metadata[it] != null }

    companion object {
        fun from(text: String): BundleMetadata {
            // Removing the p tags and turning br into a newline puts each pair on its own line.
            // The dot does not match a newline, so a value runs to the end of its line. For
            // example, "<p>Radius: 50<br>Name:Park</p>" gives radius to "50" and name to "Park". A
            // repeated key keeps its last value.
            val itemExp = "([\\w\\d_]+):(.+)".toRegex()
            val cleaned = text
                .replace("<p>", "")
                .replace("</p>", "")
                .replace("<br>", "\n")

            val metadata = itemExp.findAll(cleaned).associate {
                it.groupValues[1].lowercase(Locale.US).trim() to it.groupValues[2].trim()
            }

            return BundleMetadata(metadata)
        }

        fun from(json: JSONObject): BundleMetadata {
            val metadata = mutableMapOf<String, String>()
            json.keys().forEach { key ->
                metadata[key] = json.getString(key)
            }

            return BundleMetadata(metadata)
        }
    }
}
