// Stand-in for Firebase Cloud Messaging's service (FCM is a server that commands the phone, not rebuilt
// here). A push arrives as the service's start intent: action MESSAGING_EVENT with the message's data
// as string extras goes to onMessageReceived; action NEW_TOKEN with the extra "token" goes to onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    companion object {
        const val ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String?) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_NEW_TOKEN -> onNewToken(intent.getStringExtra("token"))
            ACTION_MESSAGE -> {
                val extras = intent.extras
                val data = extras?.keySet()?.associateWith { extras.getString(it) ?: "" } ?: emptyMap()
                onMessageReceived(RemoteMessage(data))
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
