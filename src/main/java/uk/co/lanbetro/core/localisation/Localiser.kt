package uk.co.lanbetro.core.localisation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.DialogPreference
import androidx.preference.PreferenceGroup
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONException
import org.json.JSONObject
import trikita.log.Log
import uk.co.lanbetro.core.modules.language.LanguageSelector
import uk.co.lanbetro.core.modules.settings.SpannedSummaryListPreference

/**
 * A singleton class for handling localisation.
 *
 * The class allows providers to be setup based on language and territory identifiers and subsequently
 * will iterate those providers to return translatable strings.
 *
 * The location of user-downloaded localisation data is accessed.
 */
object Localiser {

    var languageChanged: Boolean = false

    private val prefs = "Localiser"
    private val prefLanguage = "language"
    private val defaultLanguage = "en"
    var currentLanguage = defaultLanguage
    private val providers = mutableListOf<LanguageProvider>()

    private val translationRegex = "\\{\\$([\\w._]+)\\$\\}".toRegex()  // matches "{$example.key$}" in the extracted value


    /**
     * Setup the current language from the system preference. This assumes a base language and doesn't
     * include any territory.
     */
    fun setupCurrentLanguageFromSystem(context: Context) = setupCurrentLanguage(context, LanguageSelector(context).currentLanguage)


    /**
     * Check if the active language is equal to this app's default
     */
    fun isDefaultLanguage(): Boolean = currentLanguage == defaultLanguage


    /**
     * Setup the current language based on the language identifier (ISO 639)
     *
     * This uses the SystemLanguageProvider at lowest priority and these files, each taking
     * precedence over the ones before it:
     * <pre>
     *      base_en.strings         A general purpose base language file, used as a fallback for missing keys
     *      app_en.strings          Language bundle provided by the app, usually for english version
     *  (+  app_en.strings          Language bundle provided by a downloaded delta language update, usually for english version)
     *      base_xx.strings         Optional base language file with string resources that all languages share (en, fr, de, zh)
     *      base_xx_YY.strings      Optional base language file with string resources that all territories for a language share (en_gb, en_us, zh_hk, zh_cn)
     *      app_xx.strings          Language bundle provided by the app, usually a primary language
     *      app_xx_YY.strings       Language bundle provided by the app, usually a regional variation
     *  (+  app_xx.strings          Language bundle provided by a downloaded delta language update, usually a primary language)
     *  (+  app_xx_YY.strings       Language bundle provided by a downloaded delta language update, usually a regional variation)
     * </pre>
     */
    private fun setupCurrentLanguage(context: Context, languageIdentifier: String, territoryIdentifier: String = "") {
        currentLanguage = languageIdentifier
        // Clearing first keeps a second setup from stacking providers from an earlier language.
        providers.clear()

        // The system provider is added first, so it has the lowest priority
        providers.add(SystemLanguageProvider(context))

        // Setup the other providers with the allowed combinations of files
        arrayOf(
            "base_en.strings",
            "app_en.strings",
            "+app_en.strings",
            "base_${languageIdentifier}.strings",
            "base_${languageIdentifier}_${territoryIdentifier}.strings",
            "app_${languageIdentifier}.strings",
            "app_${languageIdentifier}_${territoryIdentifier}.strings",
            "+app_${languageIdentifier}.strings",
            "+app_${languageIdentifier}_${territoryIdentifier}.strings"
        ).forEach {
            // Every file is optional; a missing one is logged and skipped, while any other
            // exception escapes.
            try {
                // A leading '+' marks a file downloaded into filesDir rather than a bundled asset.
                val provider = if (it.startsWith("+")) {
                    val path = basePathForDownloadedLanguages(context)
                    val filename = it.substring(1)
                    val file = File(path, filename)
                    FileLanguageProvider().run {
                        loadFromPath(file.absolutePath)
                        this
                    }
                } else {
                    FileLanguageProvider().run {
                        loadFromAssetPath(context, it)
                        this
                    }
                }
                // Addition order is priority: stringForIdentifier asks the last added provider
                // first.
                addProvider(provider)
            } catch (e: FileNotFoundException) {
                Log.w("Could not load localisation for provider: $it")
            }
        }

        // Check whether the language differs from the last used one
        val prefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val lastUsedLanguageIdentifier = prefs.getString(prefLanguage, null)
        // This method sets languageChanged but never clears it.
        if (lastUsedLanguageIdentifier == null || lastUsedLanguageIdentifier == languageIdentifier) {
            // First use or default language already set? Nothing to do here.
        } else {
            // The last used language is different from the new settting - the interface needs rebuilding.
            languageChanged = true
        }
        // Stored even when unchanged, so the next call compares against this language.
        prefs.edit().putString(prefLanguage, languageIdentifier).apply()
    }


    /**
     * Add a provider
     * If the provider isn't available, it is ignored.
     */
    fun addProvider(provider: LanguageProvider) {
        if (provider.isAvailable()) {
            providers.add(provider)
        }
    }


    /**
     * Where files are stored for downloaded language updates
     */
    private fun basePathForDownloadedLanguages(context: Context) = context.filesDir


    /*
     * Translation utilities
     */

    fun translateUi(root: ViewGroup) {
        // Find views with the "translate" tag and augment their value with the localised equivalent
        val translatableViews = viewsByTag(root, "translate")
        // The tag is cleared afterwards so a later pass doesn't look up the already translated
        // text as a key.
        for (view in translatableViews) {
            when (view) {
                is Button -> view.text = stringForIdentifier(view.text.toString())
                is TextView -> view.text = stringForIdentifier(view.text.toString())
            }
            view.tag = null
        }
    }


    fun translatePreferenceScreen(root: PreferenceGroup) {
        for (i in 0 until root.preferenceCount) {
            val preference = root.getPreference(i)
            if (preference.title != null) {
                preference.title = stringForIdentifier(preference.title.toString())
            }
            if (preference.summary != null) {
                    preference.summary = stringForIdentifier(preference.summary.toString())
            }
            if (preference is DialogPreference) {
                preference.dialogTitle = stringForIdentifier(preference.dialogTitle.toString())
            }
            if (preference is SpannedSummaryListPreference) {
                preference.entries = preference.entries.map { stringForIdentifier(it.toString()) }.toTypedArray()
                preference.dialogTitle?.let {
                    preference.dialogTitle = stringForIdentifier(it as String)
                }
            }
            // Nested groups such as categories are translated recursively.
            if (preference is PreferenceGroup) translatePreferenceScreen(preference)
        }
    }


    /**
     * Depth-first: a group's descendants are listed before the group itself. Only String tags
     * equal to tag match.
     */
    private fun viewsByTag(root: ViewGroup, tag: String): List<View> {
        val views = arrayListOf<View>()
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                views.addAll(viewsByTag(child, tag))
            }

            val childTag = child.tag
            if (childTag != null && childTag is String && childTag == tag) {
                views.add(child)
            }
        }
        return views
    }


    /**
     * Convert a translation key value into it's localised string.
     * In the case a whole string is passed in, this will perform search-and-replace for translation keys.
     */
    fun translate(string: String): String {
        // Each distinct placeholder is looked up once. An unknown key comes back as the bare
        // identifier, so "{$a.b$} x" becomes "a.b x".
        val translations = mutableMapOf<String, String>()
        translationRegex.findAll(string)
            .forEach {
                if (it.groupValues.size == 2) {
                    val placeholder = it.groupValues[1]
                    val value = stringForIdentifier(placeholder)  // translate the identifier
                    if (value != null) {
                        translations["{\$$placeholder\$}"] = value
                    }
                }
            }

        var localised = string
        for (entry in translations.entries) {
            localised = localised.replace(entry.key, entry.value)
        }

        return localised
    }


    /**
     * Returns the raw localisation key, without a leading and training '$'
     */
    fun rawIdentifierFrom(string: String?): String? = string?.let { translationRegex.find(it)?.groupValues?.get(1) }


    /**
     * Return the appropriate string for a key
     */
    fun stringForIdentifier(identifier: String): String? {

        // Always retrieve the value from the highest priority provider that can handle this key
        var hasEmptyValue = false
        // A value equal to the key itself counts as no match, so a provider echoing keys can't
        // hide lower ones.
        for (provider in providers.reversed()) {
            val value = provider.stringForIdentifier(identifier)
            if (value != null && value != identifier) {
                if (value != "") {
                    return replaceAppleFormatSpecifiers(value)
                }
                // An empty value doesn't end the search; keep looking for a non-empty value and
                // otherwise return an empty string.
                hasEmptyValue = true
            }
        }

        // The result is never null: with no match the identifier itself is returned.
        if (hasEmptyValue) {
            return ""
        } else {
            return identifier
        }
    }


    /**
     * Convert Apple format specifiers to Java
     */
    private fun replaceAppleFormatSpecifiers(string: String?): String? {
        if (string == null) {
            return null
        }

        // For example "%@ has %ld" becomes "%s has %d", ready for String.format.
        return string.replace("%@", "%s")
            .replace("%ld", "%d")
            .replace("%lu", "%d")
    }


    /**
     * Accepts a JSON object and writes its string values as a strings file for the given language
     * into the downloaded languages path.
     *
     * Example data to provide in `json`:
     * <pre>
     * {
     *     "title" : "{$title$} Update"
     * }
     * </pre>
     *
     * Output written to the file:
     * <pre>
     *     "title" = "{$title$} Update";
     * </pre>
     */
    @Throws(JSONException::class)
    fun updateLocalisationData(context: Context, json: JSONObject, language: String) {

        // Replaces the whole downloaded file; providers load it only on the next
        // setupCurrentLanguage call.
        val filename = "app_${language}.strings"

        // Build the returned language file, one value per line and fully quote the key-value pair
        val overlay = File(basePathForDownloadedLanguages(context), filename)
        val list = mutableListOf<String>()
        for (key in json.keys()) {
            // Non-string values such as numbers or nested objects are skipped.
            if (json[key] is String) {
                val value = json.getString(key)
                // Newlines are written as \\n and each pair sits on one line, matching the
                // line-based parser in FileLanguageProvider.
                list.add("\"$key\" = \"${value.replace("\"", "\\\"").replace("\n", "\\\\n")}\";")
            }
        }
        overlay.writeText(list.joinToString("\n"), Charsets.UTF_8)
    }

}
