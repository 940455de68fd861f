package com.peltavan.cfb.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import com.peltavan.cfb.app.R
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.activities.CallActivity
import com.peltavan.cfb.app.activities.EntryActivity
import com.peltavan.cfb.app.extensions.getTag

object CallUtil {
    private val TAG = CallUtil::class.getTag()

    /**
     * Held in memory only, so the channel is created again after each process start. Recreating a
     * channel with the same id does not add a second one.
     */
    private var notificationChannelCreated = false //need a more permanent solution (e.g. check via NotificationManager.getNotificationChannel())
    private var CFB_CHANNEL_ID = "CFB"
    /**
     * Incremented per notification so earlier ones are not replaced. It starts again from 12345 in
     * each process.
     */
    private var lastNotificationId = 12345

    fun callNumber(context: Service, number: String, tx: Transaction) {
        Logger.i(context, TAG, "call requested", mapOf("number" to number), tx = tx)

        var intent = Intent(context, CallActivity::class.java)
        intent.putExtra("NUMBER", number)
        // Required when starting an activity from a Service context.
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)

        // On Android 10+ the activity can't be started while the app is in the background,
        // so a full-screen notification is shown instead
        if (SDK_INT >= VERSION_CODES.Q && !Utils.getIsAppInForeground()) {
            if (!notificationChannelCreated) {
                val name = "CFB"
                val descriptionText = "Call From Browser"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(CFB_CHANNEL_ID, name, importance)
                mChannel.description = descriptionText

                val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)

                notificationChannelCreated = true
            }

           // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its NUMBER extra
           // is overwritten by the latest call.
           val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // The timeout is 5000 ms when the screen is on and 1 ms when it is off.
            var builder = NotificationCompat.Builder(context, CFB_CHANNEL_ID)
                .setSmallIcon(R.drawable.smallnotif)
                .setContentTitle("Tap to call $number")
                .setContentText("Auto-dial only possible when screen is off, or app is active")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setTimeoutAfter(if (Utils.getIsScreenOn(context)) 5000 else 1)
                .setFullScreenIntent(pendingIntent, true)

            with(NotificationManagerCompat.from(context)) {
                // notificationId is a unique int for each notification that you must define
                notify(lastNotificationId++, builder.build())
            }

        } else {
            // now try starting the CallActivity since can either likely auto-dial or the user will manually tap
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                Logger.e(context, TAG, "call failed due to unexpected Exception", mapOf("errorNum" to 9, "err" to e), tx = tx)
                // this is an unexpected error, will send back failure with a message to reinstall the app
                CommandToServerUtil.sendNotificationToBrowser(context, "Call From Browser", "Unexpected Android application error, please reinstall " +
                        "the Android app", null, 2, tx)
                // Fallback opens the entry screen. An exception here is not caught and propagates
                // to the caller.
                intent = Intent(context, EntryActivity::class.java)
                intent.flags = FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
    }
}
