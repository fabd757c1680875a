package uk.co.lanbetro.core.modules.settings

import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.postcard.ColourPickerDialog
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationServiceHelper

/**
 * The settings screen: text size, text and background colours for pages, distance units and
 * alerts at places. The preferences live in a child PreferenceFragmentCompat, so this fragment is
 * still a BaseFragment for the activities and menus that host it. Values go to the default
 * shared preferences under the pref_* keys that WebUtil, RichContentController, Distance and
 * LocationHelper read.
 */
class SettingsFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.fragment_settings

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        setTitle(Localiser.stringForIdentifier("MenuSettings"))
        // After recreation the fragment manager has restored the child already.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.settings_container, PreferencesFragment())
                .commit()
        }
    }

    class PreferencesFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
            Localiser.translatePreferenceScreen(preferenceScreen)

            // Colours are picked from the colour grid and stored as ints.
            for (keyId in listOf(R.string.pref_font_colour, R.string.pref_background_colour)) {
                findPreference<Preference>(getString(keyId))?.setOnPreferenceClickListener { preference ->
                    val dialog = ColourPickerDialog()
                    dialog.setColourDialogListener { _, colour ->
                        preference.sharedPreferences.edit().putInt(preference.key, colour).apply()
                    }
                    dialog.show(childFragmentManager, "colour")
                    true
                }
            }

            // Turning place alerts on or off also starts or stops the location service.
            findPreference<Preference>(getString(R.string.pref_check_alert_at_places))
                ?.setOnPreferenceChangeListener { preference, newValue ->
                    LocationServiceHelper.setGps(preference.context, newValue as Boolean)
                    true
                }
        }
    }
}
