/*
 * Receives the alarm broadcast set by LocationCountdownNotifier and posts the prebuilt
 * Notification carried in its extras, under the id that came with it.
 */
package uk.co.lanbetro.core.modules

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import trikita.log.Log

class NotificationPublisher : BroadcastReceiver() {

    companion object {
        val NOTIFICATION_ID = "notification_id"
        val NOTIFICATION = "notification"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("Broadcast received")
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = intent!!.getParcelableExtra<Notification>(NOTIFICATION)
        // An intent without an id posts under 0.
        val id: Int = intent.getIntExtra(NOTIFICATION_ID, 0)
        notificationManager.notify(id, notification)
    }
}
