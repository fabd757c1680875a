/*
 * Stores the user's chosen language code in a private preferences file and shows a dialog for
 * picking one. currentLanguage reads the stored code and falls back to the device locale.
 * setCurrentLanguage writes the code and then asks Localiser to set itself up again. presentUi
 * lists the names from Theme and maps the tapped index into Theme's id list. It then saves that
 * id, calls LanbeTroBundleManager.clearCache and runs the optional completion callback.
 */
package uk.co.lanbetro.core.modules.language

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.theme.Theme

class LanguageSelector(aContext: Context) {
        val context: Context
        val LANGUAGE_PREFS = "language"
        val CURRENT_LANG_PREF = "current_language"

        private fun preferences(): SharedPreferences {
            return context.getSharedPreferences(LANGUAGE_PREFS, Context.MODE_PRIVATE)
        }

        val currentLanguage: String
            get() {
                var lang = preferences().getString(CURRENT_LANG_PREF, null)
                // Null and "" both count as unset, so either falls back to the device language
                // code, such as "en".
                if (lang == null || lang == "") {
                    lang = Locale.getDefault().language
                }
                return lang
            }

        /**
         * apply() updates the in-memory preferences at once, so the new value is already stored
         * when Localiser runs next.
         */
        fun setCurrentLanguage(value: String) {
        	preferences().edit().putString(CURRENT_LANG_PREF, value).apply()
            Localiser.setupCurrentLanguageFromSystem(context)
        }

        /**
         * Returns false whenever the selector is unavailable, even if a value is stored; unlike
         * currentLanguage, a stored "" counts as set here.
         */
        fun languageSet(): Boolean {
            if (!languageSelectorAvailable()) return false
            return preferences().getString(CURRENT_LANG_PREF, null) != null
        }

        /**
         * Returns true only if the theme flag is exactly true and the device language differs from
         * the hide value; device "en" with hide value "en" gives false.
         */
        fun languageSelectorAvailable(): Boolean {
            if (Theme.getInstance().getBoolean("modules.language_selector.enabled") == true) {
                if (Locale.getDefault().language != Theme.getInstance().getString("modules.language_selector.hide_if_device_language")) {
                    return true
                }
            }
            return false
        }

        init {
            // Keeps the application context rather than the caller's context, so an Activity
            // passed in is not held.
            context = aContext.applicationContext
        }

        fun presentUi(activity: Activity, completion: (() -> Unit)? = null) {
            val items = Theme.getInstance().getList("modules.language_selector.language_names", String::class.java)
            val builder = AlertDialog.Builder(activity).setCancelable(false)
                    .setTitle(Theme.getInstance().getString("modules.language_selector.instructions"))
                    .setItems(items.toTypedArray()) { dialog, which ->
                        val lang = Theme.getInstance().getList("modules.language_selector.language_ids", String::class.java)[which]
                        // The tapped index is applied to language_ids, so that list must follow
                        // the same order as language_names.
                        setCurrentLanguage(lang)
                        LanbeTroBundleManager.clearCache()
                        dialog.dismiss()
                        completion?.invoke()
                    }
            // Without a stored choice there is no Cancel button, and the non-cancellable dialog
            // forces a pick.
            if (languageSet()) {
                builder.setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            }
            builder.show()
        }
}
