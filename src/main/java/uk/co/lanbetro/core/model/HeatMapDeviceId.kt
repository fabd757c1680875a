/*
 * Supplies a random UUID device id that is kept in private shared preferences and replaced once it
 * is more than twelve hours old. A new instance first generates an id in memory without saving it.
 * load then replaces that id with the stored id and time when both are present. getDeviceId checks
 * the age on every call and saves a new id when the current one has expired. Instances made
 * through the companion load reuse the saved id.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.Context.MODE_PRIVATE
import java.util.Date
import java.util.UUID

/**
 * HeatMapDeviceId provides a random device id that is regenerated once it gets too old
 */
class HeatMapDeviceId {
    companion object {

        private const val prefs = "HeatMapDeviceIdPrefs"
        private const val deviceIdPref = "deviceId"
        private const val generatedTimePref = "generatedTime"
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms.
         */
        private const val maxDeviceIdAge = 43200000         // 12 hours in milliseconds

        fun load(context: Context): HeatMapDeviceId {
            val deviceId = HeatMapDeviceId()
            deviceId.load(context)

            return deviceId
        }

    }

    private lateinit var deviceId: String
    private var generatedTime: Long = 0

    init {
        // With a null context nothing is saved. This step gives the lateinit deviceId a value
        // before load runs.
        refresh(null, false)
    }

    fun getDeviceId(context: Context): String {
        // For example, an id generated 13 hours ago is 46,800,000 ms old, which exceeds the limit,
        // so a new id is created and saved.
        if (Date().time - generatedTime > maxDeviceIdAge) {
            refresh(context, true)
        }

        return deviceId
    }

    private fun refresh(context: Context?, overwrite: Boolean) {
        deviceId = UUID.randomUUID().toString()
        generatedTime = Date().time

        if (context != null) {
            val sharedPrefs = context.getSharedPreferences(prefs, MODE_PRIVATE)

            // Store the new deviceId unless one is already saved or we are explicitly overwriting it
            if (overwrite || !sharedPrefs.contains(deviceIdPref)) {
                val editor = sharedPrefs.edit()

                editor.putString(deviceIdPref, deviceId).putLong(generatedTimePref, generatedTime).apply()
            }
        }
    }

    private fun load(context: Context) {
        val sharedPrefs = context.getSharedPreferences(prefs, MODE_PRIVATE)

        // Both keys are required. Otherwise the id generated in init is kept and is not saved.
        if (sharedPrefs.contains(deviceIdPref) && sharedPrefs.contains(generatedTimePref)) {
            deviceId = sharedPrefs.getString(deviceIdPref, deviceId) ?: deviceId
            generatedTime = sharedPrefs.getLong(generatedTimePref, generatedTime)
        }
    }
}
