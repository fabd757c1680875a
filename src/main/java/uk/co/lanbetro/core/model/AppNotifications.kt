/*
 * Subscribes the device to one Firebase Cloud Messaging topic and opens the screen that a tapped
 * notification points to. Subscribing sets a flag in a private SharedPreferences file, which
 * isSubscribed reads and unsubscribe removes. The flag is written as soon as the topic request is
 * made, not when Firebase's returned task completes, so it records what this object asked for
 * rather than a confirmed result. handleIntent takes the url extra, normalises it, logs an
 * analytics event and starts the activity built from that URL.
 */
package uk.co.lanbetro.core.model

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URI
import trikita.log.Log
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.utils.buildIntentFromUrl
import uk.co.lanbetro.core.utils.fixUpNotificationUrl

object AppNotifications {
    private const val TAG = "AppNotifications"
    private const val appNotificationPrefs = "app_notifications"
    private const val subscribedPref = "subscribed"
    private const val mainTopic = "main_channel"

    fun subscribe(context: Context): Boolean {
        val performSubscribe: () -> Boolean = {
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(mainTopic)
                prefs(context).edit().putBoolean(subscribedPref, true).apply()
                true
            } catch (_: Exception) {
                false
            }
        }

        // On Android 13 and later, POST_NOTIFICATIONS must already be granted; without it the
        // method returns false and neither subscribes nor sets the flag. Earlier versions need no
        // runtime permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                performSubscribe()
            } else {
                false
            }
        } else {
            performSubscribe()
        }
    }

    fun unsubscribe(context: Context) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(mainTopic)
            prefs(context).edit().remove(subscribedPref).apply()
        } catch (_: Exception) {}
    }

    fun isSubscribed(context: Context): Boolean {
        return prefs(context).getBoolean(subscribedPref, false)
    }

    fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(appNotificationPrefs, Context.MODE_PRIVATE)
    }

    fun handleIntent(activity: Activity, intent: Intent?) {
        // Returns quietly when there is no intent or it has no extras; extras without a url string
        // only produce a log line.
        val extras = intent?.extras ?: return
        Log.e(TAG, "Trying to handle intent")

        extras.getString("url")?.let {
            Log.e(TAG, "Using URL $it")
            val url = fixUpNotificationUrl(it)

            // A malformed URL makes URI throw; that exception is caught and logged, and no
            // activity is started.
            try {
                Log.e(TAG, "Launching activity with $it")
                val uri = URI(url)
                val newIntent = buildIntentFromUrl(activity, uri, null)
                AnalyticsManager.event(AnalyticsEvent("NotificationViewed", url))
                activity.startActivity(newIntent)
            } catch (exception: Exception) {
                Log.e(TAG, "Error trying to start specific activity from notification", exception)
            }
        } ?: Log.e(TAG, "No data URL found in extras")
    }
}
