/*
 * Turns each phone-state broadcast into a call-state update for the server, with one new
 * transaction per broadcast. Off-hook sends "started" with the current time as start. Idle sends
 * "ended" with the time as end, then tells RatingUtil that a call ended, which RatingTest shows
 * can start the rating screen. Ringing and any other state send nothing.
 */
package com.peltavan.cfb.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.utils.CommandToServerUtil
import com.peltavan.cfb.app.utils.RatingUtil
import java.util.Date

/**
 * Reports the phone's call state to the browser and marks the end of a call for the rating prompt.
 */
class CallStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val tx = Transaction.generateTransaction("callState")
        // Absent without READ_CALL_LOG and for outgoing calls.
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        // Idle also arrives with no call before it; RatingTest shows such a broadcast leaves the
        // finished-call count at 0.
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_OFFHOOK ->
                CommandToServerUtil.sendCallStateUpdate(context, "started", number, Date(), null, tx)
            TelephonyManager.EXTRA_STATE_IDLE -> {
                CommandToServerUtil.sendCallStateUpdate(context, "ended", number, null, Date(), tx)
                RatingUtil.markCallEnded(context, tx)
            }
        }
    }
}
