/*
 * Schedules alarms that post a themed notification a set number of minutes before each of today's
 * configured times, but only while the user's location lies within a themed distance of a themed
 * point. setupCountdown first clears earlier alarms, then checks the theme flags and the distance,
 * turns today's time strings into Dates, and passes each time whose notify moment falls between
 * now and a themed horizon to scheduleNotification. That method builds the notification at once
 * and hands it, inside a broadcast PendingIntent, to AlarmManager, so NotificationPublisher only
 * has to post it when the alarm fires. Alarm request codes start at NOTIFICATION_ID and rise by
 * one per scheduled time, which is how cancelNotifications finds them again.
 */
package uk.co.lanbetro.core.modules

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.notifications.NotificationSound
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

class LocationCountdownNotifier(private val context: Context, private val currentLocation: Location?) {

    /**
     * Base request code and notification id: scheduled alarms use NOTIFICATION_ID + index, and
     * cancelNotifications sweeps 10 through 20.
     */
    private val NOTIFICATION_ID = 10

    fun setupCountdown() {
        // Cancelling before the checks means a rerun replaces earlier alarms instead of stacking
        // them, and clears them even when a check below stops any new scheduling.
        cancelNotifications()

        // Check if theme has settings and has an enabled key = true
        if (!Theme.getInstance().has("modules.location_countdown_notifier")) {
            return
        }

        if (!Theme.getInstance().getBoolean("modules.location_countdown_notifier.enabled")) {
            Log.d("Countdown notifier not enabled")
            return
        }

        if (!isUserCloseEnough()) {
            Log.d("User is not close enough to schedule a notification")
            return
        }

        val nextTimes = nextTimesForToday()
        val now = Date()
        // Upper bound for the notify moment, e.g. max_time_before_notification 60 gives now plus
        // one hour.
        val max = Date(now.time + (Theme.getInstance().getInt("modules.location_countdown_notifier.max_time_before_notification") * 60 * 1000))

        val before = notifyBeforeMins()
        // Rises only for times actually scheduled, so request codes stay contiguous from
        // NOTIFICATION_ID.
        var notificationIndex = 0
        nextTimes.forEach {
            // Each map from nextTimesForToday holds exactly one entry, so the first key is the
            // original time string and the lookup below always finds a value.
            val timeString = it.keys.first()
            val time = it[timeString]!!

            val dateWhenToNotify = Date(time.time - (before * 60 * 1000))
            // Example: notify_before 10 and time 14:30 give 14:20; with now 14:00 and a 60 minute
            // horizon it is scheduled, but at 14:25 it is skipped because the moment has passed.
            if (dateWhenToNotify.after(now) && dateWhenToNotify.before(max)) {
                Log.d("Scheduling notification for $dateWhenToNotify at $timeString")
                scheduleNotification(dateWhenToNotify, timeString, notificationIndex++)
            }
        }

        // Logs only when today has no configured times; times that all fall outside the window are
        // skipped silently.
        if (nextTimes.isEmpty()) {
            Log.d("No notifications to schedule")
        }

    }

    private fun scheduleNotification(date: Date, timeString: String, notificationIndex: Int) {
        // To show the bundle when notification opened, we need to create synthetic back stack
        val bundle = Theme.getInstance().getString("modules.location_countdown_notifier.bundle")
        val url = URI.create("wt://place/$bundle")
        // If no intent can be built for the place URL, nothing is scheduled for this time.
        val intent = buildIntentFromUrl(context, url, null) ?: return

        val messageTemplate = Theme.getInstance().getString("modules.location_countdown_notifier.message")
        // The raw configured string is inserted, e.g. "14:30" for %TIME%.
        val message = messageTemplate.replace("%TIME%", timeString)

        // From Android O a notification without a channel is dropped, so it goes on the misc
        // channel, which sounds only when the theme names a sound.
        val sound = if (Theme.getInstance().has("modules.location_countdown_notifier.sound")) NotificationSound.DEFAULT else NotificationSound.NONE
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, NotificationHelper.channelFor(context, NotificationHelper.NotificationType.MISC, sound))
                .setContentTitle(Theme.getInstance().getString("modules.location_countdown_notifier.title"))
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_place_notification)

        // Only a themed sound name adds a sound URI to the builder.
        if (Theme.getInstance().has("modules.location_countdown_notifier.sound")) {
            builder.setSound(getNotificationSoundUri())
        }

        // Build synthetic back stack
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(PlaceActivity::class.java)
        stackBuilder.addNextIntent(intent)

        // On Android 12 and later a PendingIntent must state its mutability, hence FLAG_IMMUTABLE
        // there.
        val resultPendingIntent = stackBuilder.getPendingIntent(
                NOTIFICATION_ID,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(resultPendingIntent)

        val notification = builder.build()

        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        // The notification is built now and travels as a parcelable extra; its id matches the
        // broadcast request code, so each scheduled time gets its own PendingIntent that a later
        // cancel can match.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, NOTIFICATION_ID + notificationIndex)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)
        val pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + notificationIndex, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP takes wall-clock time and wakes the device; set may deliver inexactly on
        // newer platform versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
    }

    private fun getNotificationSoundUri() : Uri {
        val rawResourceName = Theme.getInstance().getString("modules.location_countdown_notifier.sound")
        // Looks up the raw resource by its themed name; the URI then points at it by numeric id
        // under this package.
        val notificationSoundResourceId = context.resources.getIdentifier(rawResourceName, "raw", context.packageName)
        val soundUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + context.packageName + "/" + notificationSoundResourceId
        )
        return soundUri;
    }

    private fun cancelNotifications() {
        // Just cancel them all, up to 11 (0-10)
        for (i in 0..10) {
            val notificationIntent = Intent(context, NotificationPublisher::class.java)
            val pendingIntent: PendingIntent
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 31 and above
                PendingIntent.getBroadcast(context, NOTIFICATION_ID + i, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getBroadcast(context, NOTIFICATION_ID + i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }

    }

    private fun notifyBeforeMins(): Int {
        return Theme.getInstance().getInt("modules.location_countdown_notifier.notify_before")
    }

    /**
     * Returns one single-entry map per configured time for today's weekday; Locale.UK keeps the
     * key English, e.g. "times.monday", whatever the device language. Times already past are kept
     * here and filtered by setupCountdown.
     */
    private fun nextTimesForToday(): List<HashMap<String, Date>> {
        val currentDate = Date()
        val dayName = SimpleDateFormat("EEEE", Locale.UK).format(currentDate).lowercase()
        val timesKey = "modules.location_countdown_notifier.times.$dayName"

        if (Theme.getInstance().has(timesKey)) {
            val times = Theme.getInstance().getList<String>(timesKey, String::class.java)

            val times2 = times.map {
                hashMapOf(it to dateFor(currentDate, it))
            }

            return times2
        }

        return emptyList()
    }

    private fun dateFor(currentDate: Date, time: String): Date {
        // Expects "H:mm", e.g. "07:05" gives hour 7 and minute 5; a non-number or a missing colon
        // throws.
        val split = time.split(":").map { Integer.parseInt(it) }
        val hour = split[0]
        val minute = split[1]

        val calendar = Calendar.getInstance()
        calendar.time = currentDate
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)

        return calendar.time
    }

    private fun isUserCloseEnough(): Boolean {
        // Without a location nothing is scheduled.
        if (currentLocation == null) {
            return false
        }

        val messageLocation = Location("")
        messageLocation.latitude = Theme.getInstance().getDouble("modules.location_countdown_notifier.latitude")
        messageLocation.longitude = Theme.getInstance().getDouble("modules.location_countdown_notifier.longitude")

        val maxDistance = Theme.getInstance().getDouble("modules.location_countdown_notifier.max_distance")

        val distanceTo = currentLocation.distanceTo(messageLocation)

        Log.d("User is ${distanceTo}m from required location")

        // Distance is in metres and must be strictly below max_distance.
        return distanceTo < maxDistance
    }
}
