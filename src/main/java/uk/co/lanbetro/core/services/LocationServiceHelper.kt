/*
 * Starts and stops LocationService and keeps the place-alert preference, which TrailDistanceHelper
 * also reads. setGps stores that preference and then sends the matching command. serviceCommand
 * builds the intent and chooses how to deliver it by command and platform version.
 */
package uk.co.lanbetro.core.services

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.app.ActivityCompat

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity

object LocationServiceHelper {

    fun startService(context: Context) {
        serviceCommand(context, ServiceCommand.START)
    }

    fun stopService(context: Context) {
        serviceCommand(context, ServiceCommand.STOP)
    }

    fun setGps(context: Context, enabled: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                context.getString(R.string.pref_check_alert_at_places),
                enabled
            )
            .apply()

        if (enabled) {
            startService(context)
        } else {
            stopService(context)
        }
    }

    fun isGpsEnabled(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing preference counts as enabled, so this returns true before setGps has ever been
        // called.
        return prefs.getBoolean(context.getString(R.string.pref_check_alert_at_places), true)
    }

    private fun serviceCommand(context: Context, command: ServiceCommand) {
        val intent = Intent(context, LocationService::class.java)
        // A stop goes out as a plain startService call carrying this extra set to true, never
        // through stopService.
        if (command == ServiceCommand.STOP) {
            intent.putExtra(
                "EXTRA_STARTED_FROM_NOTIFICATION",
                true
            )

        }
        if (command == ServiceCommand.START) {
            // Start path by version: below O it is a plain startService, and from O up to before S
            // it is a direct startForegroundService. On S and later it runs only when fine or
            // coarse location permission is granted, and a refused foreground start is logged
            // rather than thrown. Without either permission on S and later nothing is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ) {
                        try {
                            context.startForegroundService(intent)
                        } catch (e: ForegroundServiceStartNotAllowedException) {
                            Log.e(BaseActivity.TAG, "Couldn't start as foreground service")
                        }
                    }
                } else {
                    context.startForegroundService(intent)
                }
            } else {
                context.startService(intent)
            }
        } else {
            context.startService(intent)
        }
    }
}
