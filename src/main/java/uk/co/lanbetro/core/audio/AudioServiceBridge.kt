/*
 * Binds an activity to AudioService and exposes the service once connected. onFragmentStart starts
 * and binds it and stores a callback that runs on the first connection only; onFragmentStop
 * unbinds. boundService is null until connected and after disconnection.
 */
package uk.co.lanbetro.core.audio

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

class AudioServiceBridge {

    fun onFragmentStart(activity: Activity?, onConnected: (() -> Unit)? = null) {
        activity?.let {
            this.onConnected = onConnected
            val intent = Intent(it, AudioService::class.java)
            it.startService(intent)
            it.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } ?: run {
            return
        }
    }

    fun onFragmentStop(activity: Activity?) {
        activity?.unbindService(connection)
    }

    private var onConnected: (() -> Unit)? = null
    private val connection = object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast holds because AudioService returns its own AudioServiceBinder from onBind.
            val binder = service as AudioService.AudioServiceBinder
            boundService = binder.service
            onConnected?.let {
                it()
                onConnected = null
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            boundService = null
            onConnected = null
        }
    }
    var boundService: AudioService? = null

}
