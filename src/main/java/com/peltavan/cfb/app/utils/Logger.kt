/*
 * Writes messages to the Android log and, for info, warn and error, also keeps them as JSON
 * records in State and uploads them in batches to a remote logging host. The i, w and e methods
 * log locally and then call queue. queue gives each record an increasing number, builds a
 * LogRecord on a background thread, appends its JSON to the stored comma-joined string and count,
 * and then calls flush. flush wraps the stored records in a beacons envelope and POSTs them,
 * clearing the stored string and count only on success. A one-permit semaphore keeps queue and
 * flush threads from rewriting the stored string at the same time.
 */
package com.peltavan.cfb.app.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.peltavan.cfb.app.State
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.getTag
import org.json.JSONObject
import java.util.concurrent.Semaphore

object Logger {
  private val TAG = Logger::class.getTag()
  /**
   * One permit, so one thread at a time reads or rewrites the unsent records; flush holds it
   * through the HTTP request until the response callback releases it, and queue threads wait
   * meanwhile.
   */
  private val logsSemaphore = Semaphore(1)
  var LOGGING_HOST = "https://logging.example"
  private val gson = Gson()

  data class LogRecord(
    val system: String,
    val component: String,
    val module: String?,
    val event: String,
    val level: String,
    val env: String?,
    val record_num: Int?,
    val hostname: String?,
    val time_ms: Long?,
    val ver: String?,
    val data: String?,
    val user_id: String?,
    val country: String?,
    val os_major: String?,
    val ua_name: String?,
    val tx_id: String?
  )

  /**
   * Passing dontTrack = true writes only to the Android log, because queue returns early.
   */
  fun i(context: Context, tag: String, message: String, data: Map<String, Any?>? = null, dontTrack: Boolean? = false, tx: Transaction) {
    Log.i(tag, message + if (data != null) ", data: ${mapToString(data)}" else "")
    queue(context, "info", tag, message, data, dontTrack, tx)
  }

  fun w(context: Context, tag: String, message: String, data: Map<String, Any?>? = null, dontTrack: Boolean? = false, tx: Transaction) {
    Log.w(tag, message + if (data != null) ", data: ${mapToString(data)}" else "")
    queue(context, "warn", tag, message, data, dontTrack, tx)
  }

  fun e(context: Context, tag: String, message: String, data: Map<String, Any?>? = null, dontTrack: Boolean? = false, tx: Transaction) {
    Log.e(tag, message + if (data != null) ", data: ${mapToString(data)}" else "")
    queue(context, "error", tag, message, data, dontTrack, tx)
  }

  /**
   * Debug messages go to the Android log only and are never queued, so context and tx are not used
   * here.
   */
  fun d(context: Context, tag: String, message: String, data: Map<String, Any?>? = null, tx: Transaction) {
    Log.d(tag, message + if (data != null) ", data: ${mapToString(data)}" else "")
  }

  fun flush(context: Context, tx: Transaction) {
    Thread {
      // This unlocked check avoids taking the semaphore when nothing is pending; the value is read
      // again under the lock because another flush may have cleared it in between.
      if (State.getUnsentLogsStr(context) != null) {
        logsSemaphore.acquire()
        try {
          var unsentLogsStr = State.getUnsentLogsStr(context) ?: run {
            logsSemaphore.release()
            return@Thread
          }
          // For example, stored {"a":1},{"b":2} becomes { "beacons": [{"a":1},{"b":2}],
          // "client_sending_time_ms": <now> }.
          unsentLogsStr =
            "{ \"beacons\": [" + unsentLogsStr + "], \"client_sending_time_ms\": " + System.currentTimeMillis() + " }"
          HttpReqUtil.jsonReq(context, "$LOGGING_HOST/p1", "POST", unsentLogsStr,
            object : HttpReqUtil.ResponseListener {
              override fun onResponse(err: Throwable?, resp: JSONObject?, tx: Transaction) {
                try {
                  if (err != null) {
                    // dontTrack is true, so a failed flush does not queue a new record that would
                    // start yet another flush.
                    e(context, TAG, "Failed to flush log(s)", mapOf("err" to err), true, tx)
                    return
                  }
                  // Queue threads are blocked on the semaphore until the release below, so nothing
                  // is appended between sending and clearing, and only the sent records are
                  // cleared.
                  State.setUnsentLogsStr(context, null)
                  State.setUnsentLogsCount(context, 0)
                } finally {
                  logsSemaphore.release()
                }
              }
            }, true, tx)
        } catch (err: Exception) {
          logsSemaphore.release()
          err.printStackTrace()
        }
      }
    }.start()
  }

  private fun queue(
    context: Context,
    level: String,
    tag: String,
    event: String,
    data: Map<String, Any?>? = null,
    dontTrack: Boolean? = false,
    tx: Transaction
  ) {
    if (dontTrack == true) {
      return
    }

    val timeMs = System.currentTimeMillis()
    val recordNum: Int
    // The number is taken under a lock on the calling thread, before the worker starts, so
    // concurrent calls get distinct numbers in call order; a stored 4 gives record 5, and no
    // stored value gives 1.
    synchronized(this) {
      val num: Int = State.getLogRecordNum(context) ?: 0
      recordNum = num + 1
      State.setLogRecordNum(context, recordNum)
    }
    Log.d(TAG, "Event queued for sending: $event")

    Thread {
      logsSemaphore.acquire()
      try {
        var unsentLogsCount: Int
        var unsentLogsStr: String?
        val dataCopy = if (data == null) null else HashMap<String, Any?>(data)
        dataCopy?.forEach { (k, v) ->
          if (v is Throwable) {
            val errMsg = v.message ?: v.toString()
            dataCopy[k] = "$v: $errMsg"
            v.printStackTrace()
          }
        }
        val record = LogRecord("cfb",
          "android-app",
          tag.substringAfter("app-log/"),
          event,
          level,
          if (Helper.isProductionVersion(context, tx)) "production" else "stage",
          recordNum,
          Utils.getDeviceID(context),
          timeMs,
          Utils.getAppVersion(context),
          if (dataCopy != null) gson.toJson(dataCopy) else null,
          State.getUserId(context),
          Utils.getCountry(context, tx),
          Build.VERSION.RELEASE,
          Build.DEVICE,
          tx.txId
        )
        var recordJson = gson.toJson(record)
        unsentLogsCount = State.getUnsentLogsCount(context) ?: 0
        unsentLogsStr = State.getUnsentLogsStr(context)
        // Pending records are dropped once more than 100 have piled up
        if (unsentLogsCount > 100) {
          Log.d(TAG, "purging unset logs: $unsentLogsCount")
          unsentLogsCount = 0
          unsentLogsStr = null
        }
        if (unsentLogsStr != null) {
          Log.d(TAG, "detected unset logs: $unsentLogsCount")
          // Records are joined by commas without brackets; flush adds the surrounding array.
          recordJson = "$unsentLogsStr,$recordJson"
        }
        State.setUnsentLogsStr(context, recordJson)
        State.setUnsentLogsCount(context, unsentLogsCount + 1)
      } catch (ex: Exception) {
        ex.printStackTrace()
      } finally {
        logsSemaphore.release()
      }

      // Every queued record triggers a flush attempt after the lock has been released.
      flush(context, tx)
    }.start()
  }

  /**
   * Builds key="value", pairs with a trailing comma; for example {a=1, b=null} gives
   * a="1",b="null",.
   */
  private fun mapToString(map: Map<String, Any?>): String {
    val sb = StringBuilder()
    for ((k, v) in map) {
      sb.append(k)
      sb.append('=')
      sb.append('"')
      sb.append(v)
      sb.append('"')
      sb.append(',')
    }
    return sb.toString()
  }
}
