/*
 * Counts call starts and ends and may open the rating screen after a short call.
 * markCFBCallStarted increments the started-call count and keeps the start time in memory.
 * markCallEnded acts only if a start time is set and then clears it, so an end without a start, or
 * a second end, is ignored.
 */
package com.peltavan.cfb.app.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import com.peltavan.cfb.app.State
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.activities.RateActivity
import com.peltavan.cfb.app.extensions.getTag
import java.util.Date

object RatingUtil {
  private val TAG = RatingUtil::class.getTag()
  private var mCfbCallStartTime: Date? = null

  fun markCFBCallStarted(context: Context, tx: Transaction) {
    val startedCalls = State.getStartedCalls(context) ?: 0
    State.setStartedCalls(context, startedCalls + 1)
    mCfbCallStartTime = Date()
    Log.i(TAG, "CFB call started")
  }

  fun markCallEnded(context: Context, tx: Transaction) {
    if (mCfbCallStartTime != null) {
      onCFBCallEnded(context, tx)
    }
    mCfbCallStartTime = null
  }

  private fun onCFBCallEnded(context: Context, tx: Transaction) {
    val finishedCalls = 1 + (State.getFinishedCalls(context) ?: 0)
    State.setFinishedCalls(context, finishedCalls)

    val timeDiff = Date().time - mCfbCallStartTime!!.time
    Log.i(TAG, "CFB call ended after $timeDiff ms")
    // Only calls shorter than five minutes (300000 ms) count; 120000 ms qualifies, but 300000 ms
    // does not.
    if (timeDiff > 0L && timeDiff < (5 * 60 * 1000)) {
      val dontAskForRating = State.getDontAskForRating(context)
      // The first finished call never prompts, and any stored don't-ask value suppresses the
      // prompt.
      if (dontAskForRating == null && finishedCalls > 1) {
        val intent = Intent(context, RateActivity::class.java).apply {
          // Needed so startActivity works when the context is not an Activity.
          flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
      }
    }
  }
}
