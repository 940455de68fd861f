/*
 * Handles Firebase Cloud Messaging pushes. onMessageReceived reads a JSON command from the data
 * payload. For "call" it hands the number to CallUtil.callNumber, and it logs any other command as
 * unsupported. All of its logging uses one Transaction, which takes the sender's txId when the
 * payload carries one. onNewToken stores the refreshed token through State and reports metadata to
 * the server through CommandToServerUtil, but only once a user id exists.
 */
package com.peltavan.cfb.app.services

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.peltavan.cfb.app.State
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.getTag
import com.peltavan.cfb.app.utils.CallUtil
import com.peltavan.cfb.app.utils.CommandToServerUtil
import com.peltavan.cfb.app.utils.Logger
import org.json.JSONObject

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    private val TAG = com.google.firebase.messaging.FirebaseMessagingService::class.getTag()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var tx = Transaction.generateTransaction("fcmMsg")
        try {
            val data = remoteMessage.data
            if (data.isNotEmpty()) {
                val jsonObj = JSONObject(data as Map<*, *>)
                if (jsonObj.has("txId")) {
                    val txId = jsonObj.getString("txId")
                    // Reusing the incoming txId lets this device's logs join the transaction that
                    // sent the command.
                    tx = Transaction(txId)
                }
                // A missing commandDetails or command key makes getString throw; the catch below
                // logs it, and Logger.flush is skipped.
                val commandDetails = jsonObj.getString("commandDetails")
                // commandDetails arrives as a string that holds JSON, so it is parsed a second
                // time.
                val commandObj = JSONObject(commandDetails)
                val command = commandObj.getString("command")
                Log.d("received FCB command: ", command)

                when (command) {
                    "call" -> {
                        val number = commandObj.getString("number")
                        CallUtil.callNumber(this, number, tx)
                    }
                    else -> {
                        Logger.e(this, TAG, "received unsupported command", mapOf("errorNum" to 4, "command" to command), tx = tx)
                    }
                }
            }
            Logger.flush(this, tx)
        } catch (e: Throwable) {
            Logger.e(this, TAG, "Error in FirebaseMessagingService.onMessageReceived()", mapOf("err" to e), tx = tx)
        }
    }

    override fun onNewToken(token: String?) {
        val tx = Transaction.generateTransaction("onNewFCMToken")
        Logger.i(this, TAG, "FCM Token refreshed", tx = tx)
        State.setGCMRegId(this, token)

        // Without a user id no metadata goes out, but the token stays stored, and every later send
        // reads it through State.getGCMRegId.
        if(State.getUserId(this) != null) {
            CommandToServerUtil.sendMetadata(this, tx)
        }
    }
}
