/*
 * Formats a distance in metres as localised text using format strings from Localiser. Imperial
 * output uses yards below 1000 yards, otherwise miles; metric output uses metres below 1000,
 * otherwise kilometres. toStringUsingDefaultUnitSystem picks the system from the default shared
 * preferences.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.preference.PreferenceManager

import uk.co.lanbetro.core.localisation.Localiser

class Distance(val metres: Double) {
    private val metresToYards = 1.0936133
    private val yardsToMiles = 0.000568182

    fun toString(unitSystem: DistanceUnitSystem): String {
        when(unitSystem) {
            DistanceUnitSystem.IMPERIAL -> {
                val yards = metres * metresToYards
                // The threshold is in yards, not metres: 1000 m is 1093.6 yards, so it shows as
                // 0.62 miles.
                if (yards < 1000) {
                    return String.format(Localiser.stringForIdentifier("LocationDistanceYards")!!, yards)
                } else {
                    return String.format(Localiser.stringForIdentifier("LocationDistanceMiles")!!, yards * yardsToMiles)
                }
            }
            DistanceUnitSystem.METRIC -> {
                if (metres < 1000) {
                    return String.format(Localiser.stringForIdentifier("LocationDistanceMetres")!!, metres)
                } else {
                    return String.format(Localiser.stringForIdentifier("LocationDistanceKilometres")!!, metres / 1000)
                }
            }
        }
    }

    fun toStringUsingDefaultUnitSystem(context: Context): String {
        val key = Localiser.stringForIdentifier("pref_distance_units")
        // The preference key itself comes from Localiser; a missing value defaults to "miles", and
        // any stored value other than "miles" selects metric.
        val unitSystem = if(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, "miles") == "miles") {
            DistanceUnitSystem.IMPERIAL
        } else {
            DistanceUnitSystem.METRIC
        }
        return toString(unitSystem)
    }
}
