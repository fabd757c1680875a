/*
 * Parses Apple-style strings text, one `"key" = "value";` pair per line, from an asset, a file or
 * a string into a map that lookups read. Each load merges into the same map, later keys
 * overwriting earlier ones, and lines of other shapes are skipped.
 */
package uk.co.lanbetro.core.localisation

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import trikita.log.Log
import uk.co.lanbetro.core.utils.AssetReader

/**
 * Language provider backed by values stored in an apple-formatted strings file
 */
class FileLanguageProvider : LanguageProvider {

    private val stringTable = mutableMapOf<String, String>()
    private var isLoaded: Boolean = false


    @Throws(FileNotFoundException::class)
    fun loadFromAssetPath(context: Context, assetPath: String) {
        val data = AssetReader.readFileAsString(context, assetPath) ?: throw FileNotFoundException(assetPath)
        loadFromString(data)
    }


    fun loadFromPath(path: String) {
        val data = File(path).readText(Charsets.UTF_8)
        loadFromString(data)
    }


    fun loadFromString(string: String) {
        string.lines().forEach {
            val trimmed = it.trim()
            if (trimmed.startsWith("\"") && trimmed.endsWith("\";")) {
                try {
                    val closing = trimmed.indexOf("\"", 1)
                    val key = trimmed.substring(1, closing)
                    // For `"a" = "x \"y\"";`, closing is 2, so the key is a; the value runs from
                    // after the next quote to before the final `";`, giving `x \"y\"`, then each
                    // `\"` becomes a quote.
                    val value = trimmed.substring(trimmed.indexOf("\"", closing + 1) + 1, trimmed.length - 2)
                    stringTable[key] = value.replace("\\\\n", "\n").replace("\\\"", "\"")
                } catch (e: Exception) {
                    Log.d("Unexpected string in strings table")
                }
            }
        }
        isLoaded = true
    }


    /**
     * LanguageProvider interface
     */

    override fun isAvailable(): Boolean = isLoaded


    override fun stringForIdentifier(identifier: String): String? {
        return stringTable[identifier]
    }

}
