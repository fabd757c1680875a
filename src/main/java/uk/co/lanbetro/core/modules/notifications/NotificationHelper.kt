/*
 * Builds and posts system notifications for place visits, trail check-ins, off-trail warnings,
 * surveys and badge awards. Each public show method reads its flags and text from the Theme
 * singleton or the Localiser, picks a deep-link url, a notification type and a sound, and hands
 * them to showNotification. That method turns the url into an intent and resolves the channel
 * through channelFor, which creates the channel with its sound on Android O and later. It then
 * sets sound and tap action and posts under the type's fixed id, so a newer notification of a type
 * replaces the older one.
 */
package uk.co.lanbetro.core.modules.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import java.net.URI
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

object NotificationHelper {


    /**
     * Boolean extra key that place-visited notifications put into their intent with the value
     * true.
     */
    const val EXTRA_FROM_NOTIFICATION = "NotificationHelper.EXTRA_FROM_NOTIFICATION"


    /**
     * Returns false without posting when the theme disables place notifications; true only means
     * showNotification was called, which can still post nothing.
     */
    fun showPlaceVisitedNotification(context: Context, place: PageBundle, playSound: Boolean = true): Boolean {
        if (Theme.getInstance().getBoolean("modules.location_alerts.disable_place_notifications")) {
            return false
        }
        val title = Theme.getInstance().getString("modules.location_alerts.notification_title")
        // The localised template has its %s replaced by the place title, so "You are near %s" with
        // title "Abbey" gives "You are near Abbey"; a missing template leaves the bare title.
        val message = Localiser.stringForIdentifier("BaseYouAreNear")?.replace("%s", place.title) ?: place.title
        val url = "wt://place/${place.bundleId}"
        val extras = Bundle()
        extras.putBoolean(EXTRA_FROM_NOTIFICATION, true)
        // The first matching case wins: no sound when playSound is false, the start-trail sound
        // when the place carries that badge-group marker, otherwise the default beep.
        val sound = when {
            !playSound -> NotificationSound.NONE
            place.badgeGroups.contains("_notifycheckinsound_starttrail") -> NotificationSound.START_TRAIL
            else -> NotificationSound.DEFAULT
        }

        // Silent alerts use their own type, and so their own channel and id 3009, because on
        // Android O and later the sound belongs to the channel, not to each notification.
        val notificationType = if (playSound) NotificationType.PLACE_ALERT else NotificationType.SILENT_PLACE_ALERT
        showNotification(context, notificationType, title, message, R.drawable.ic_place_notification, url, extras, MainActivity::class.java, sound = sound)
        return true
    }


    fun showTrailTooFarAwayNotification(context: Context, trail: TrailBundle) {
        val notificationType = NotificationType.OFF_TRAIL
        // The !! throws a NullPointerException if the localiser has no string for either key.
        val title = Localiser.stringForIdentifier("TrailTooFarAwayTitle")!!
        val message = Localiser.stringForIdentifier("TrailTooFarAwayBody")!!
        val url = "wt://trail/${trail.bundleId}"
        showNotification(context, notificationType, title, message, R.drawable.ic_place_notification, url, null, MainActivity::class.java, sound = NotificationSound.OFF_TRAIL)
    }


    /**
     * Completed trails are posted even when check-in notifications are disabled; the return value
     * says whether posting was attempted.
     */
    fun showTrailCheckInNotification(context: Context, trail: TrailBundle, message: String, completed: Boolean, iconResourceId: Int, playSound: Boolean): Boolean {
        if (Theme.getInstance().getBoolean("modules.location_alerts.disable_checkin_notifications") && !completed) {
            return false
        }
        val extras = Bundle()
        val url: String
        val title: String
        val cls: Class<out Activity>
        val theme = Theme.getInstance()
        if (completed && theme.getBoolean("modules.trails.survey_on_complete")) {
            url = "wt://survey/${theme.getString("modules.trails.survey_id")}?collection=${trail.bundleId}"
            title = theme.getString("modules.trails.survey_action")
            cls = MainActivity::class.java
        } else if (completed && theme.getBoolean("modules.trails.souvenir_selfie_on_complete")) {
            url = "wt://souvenir/${trail.bundleId}"
            title = theme.getString("modules.trails.souvenir_selfie_action")
            cls = SouvenirActivity::class.java
        } else {
            url = "wt://trail/${trail.bundleId}"
            title = Theme.getInstance().getString("modules.trails.auto_checkin_title")
            cls = OnlineMapActivity::class.java
        }
        // This extra is added for every completed trail, whichever of the three branches chose the
        // target.
        if (completed) {
            extras.putBoolean("SHOW_TRAIL_COMPLETED_EXTRA", true)
        }
        // Every check-in shares the CHECKIN type, so each one replaces the previous one under id
        // 3001.
        showNotification(context, NotificationType.CHECKIN, title,  message, iconResourceId, url, extras, cls, sound = if (playSound) NotificationSound.DEFAULT else NotificationSound.NONE)
        return true
    }


    fun showSurveyAvailableNotification(context: Context, survey: SurveyBundle) {
        // Missing survey data or availability falls back to fixed English text and a zero delay.
        showNotification(context, NotificationType.SURVEY_AVAILABLE, survey.data?.availability?.notificationTitle ?: "New survey available", survey.data?.availability?.notificationBody ?: "Tap to take part", R.drawable.ic_place_notification,  "wt://survey/${survey.bundleId}", null, MainActivity::class.java, delay = survey.data?.availability?.notificationDelay ?: 0, sound = NotificationSound.DEFAULT)
    }


    fun showBadgeAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
        val notificationType = NotificationType.BADGE_AWARDED
        val title = Theme.getInstance().getString("modules.badges.badge_awarded_title")
        val messageFormat = Theme.getInstance().getString("modules.badges.badge_awarded_message")
        // The badge label fills the first format argument and the place title the second.
        val message = String.format(messageFormat, badgeGroup.label, place.title)
        val url = "wt://place/${place.bundleId}"
        showNotification(context, notificationType, title, message, R.drawable.ic_place_notification, url, null, MainActivity::class.java, sound = NotificationSound.DEFAULT)
    }

    fun showBadgeGroupAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
        // Shares the BADGE_AWARDED type and id 3003 with single-badge notifications, so either
        // replaces the other.
        val notificationType = NotificationType.BADGE_AWARDED
        val title = Theme.getInstance().getString("modules.badges.badge_group_awarded_title")
        val messageFormat = Theme.getInstance().getString("modules.badges.badge_group_awarded_message")
        val message = String.format(messageFormat, badgeGroup.label)
        val url = "wt://place/${place.bundleId}"
        showNotification(context, notificationType, title, message, R.drawable.ic_place_notification, url, null, MainActivity::class.java,
                sound = NotificationSound.DEFAULT)
    }

    fun showAllBadgeGroupsAwardedNotification(context: Context) {
        val notificationType = NotificationType.BADGE_GROUPS_ALL_AWARDED
        val title = Theme.getInstance().getString("modules.badges.badge_group_all_awarded_title")
        val message = Theme.getInstance().getString("modules.badges.badge_group_all_awarded_body")
        val url = "wt://badges"
        showNotification(context, notificationType, title, message, R.drawable.ic_place_notification, url, null, MainActivity::class.java, sound = NotificationSound.DEFAULT)
    }


    /**
     * The delay in seconds only moves the displayed timestamp; the notification is still posted at
     * once, e.g. delay 60 sets when to now plus 60000 ms.
     */
    fun showNotification(context: Context, type: NotificationType, title: String, message: String, iconResource: Int, url: String, bundle: Bundle?, parent: Class<out Activity>, delay: Int = 0, sound: NotificationSound) {
        // Posts nothing when no intent can be built from the url; URI.create throws
        // IllegalArgumentException for a malformed url.
        val intent = buildIntentFromUrl(context, URI.create(url), null) ?: return
        if (bundle != null) {
            intent.putExtras(bundle)
        }

        val channelId = channelFor(context, type, sound)
        val notificationBuilder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconResource)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(System.currentTimeMillis() + (delay*1000))
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Builder sound and vibration only take effect before Android O; the pattern waits one
        // second, then vibrates twice for one second with a one-second gap.
        if (sound !== NotificationSound.NONE) {
            notificationBuilder
                .setSound(soundUri(context, sound))
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
        }
        else {
            // NONE maps to a null uri, so no sound is set.
            notificationBuilder
                .setSound(soundUri(context, NotificationSound.NONE))
        }

        // With this theme flag a tap just launches the app, and the url intent with its extras
        // goes unused.
        if (Theme.getInstance().getBoolean("modules.location_alerts.place_notifications_open_app_only")) {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        else {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification whose intent
            // matches an earlier one (extras are not compared) overwrites that pending intent's
            // extras.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(type.notificationId, notificationBuilder.build())
    }

    /**
     * The channel id is the type's string, and its channel is created from Android O on. Before
     * Android O the builder ignores the channel id, so it is empty.
     */
    fun channelFor(context: Context, type: NotificationType, sound: NotificationSound): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel(context, type.string, sound) else ""

    /**
     * Names the channel after its id. Re-creating an existing channel does not change its sound,
     * so the first sound a type is created with sticks: a PLACE_ALERT channel first made with
     * START_TRAIL keeps that sound afterwards.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannel(context: Context, channelId: String, sound: NotificationSound): String {
        val channel = NotificationChannel(
            channelId, channelId,
            NotificationManager.IMPORTANCE_HIGH
        )

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // The disable_sound flag is read only here, so on versions before Android O it has no
        // effect.
        if (!Theme.getInstance().getBoolean("modules.location_alerts.disable_sound")) {
            channel.setSound(soundUri(context, sound), audioAttributes)
        }
        else {
            channel.setSound(soundUri(context, NotificationSound.NONE), audioAttributes)
        }
        // Lets the full notification show on a secure lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        return channelId
    }

    /**
     * Maps a sound to an android.resource uri for its raw file; EMPTY plays the silence file while
     * NONE and any other value return null, meaning no sound.
     */
    private fun soundUri(context: Context, sound: NotificationSound): Uri? {
        val soundId = when (sound) {
            NotificationSound.DEFAULT     -> R.raw.beep
            NotificationSound.EMPTY       -> R.raw.silence
            NotificationSound.OFF_TRAIL   -> R.raw.offtrail
            NotificationSound.START_TRAIL -> R.raw.starttrail
            else -> null
        }

        if (soundId != null) {
            return Uri.parse("android.resource://${context.packageName}/${soundId}")
        }

        return null
    }


    /**
     * string serves as both channel id and channel name, and notificationId is the id passed to
     * notify.
     */
    enum class NotificationType constructor(val string: String, val notificationId: Int) {
        PLACE_ALERT("place-alert",3000),
        CHECKIN("checkin", 3001),
        REWARD("reward", 3002),
        BADGE_AWARDED("badge-awarded", 3003),
        BADGE_GROUP_AWARDED("badge-group-awarded", 3004),
        BADGE_GROUPS_ALL_AWARDED("badge-groups-all-awarded", 3005),
        SURVEY_AVAILABLE("survey-available", 3006),
        MISC("misc", 3007),
        OFF_TRAIL("off-trail", 3008),
        SILENT_PLACE_ALERT("silent-place-alert", 3009),
    }
}
