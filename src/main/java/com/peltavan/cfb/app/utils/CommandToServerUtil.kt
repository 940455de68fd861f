/*
 * Posts messages from the device to the backend's /api/messageFromMobile endpoint. Each public
 * sender calls the private send with a command map and two routing flags. send wraps these in a
 * request that carries the app version, the stored tokens, the user id, the FCM registration id,
 * the device id and the txId, then posts it through HttpReqUtil. The reply callback logs failures
 * with whatever status and reason it can recover. It stores vToken and hasBrowserClient from any
 * response body, so later requests carry the new vToken.
 */
package com.peltavan.cfb.app.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.peltavan.cfb.app.State
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.getTag
import com.android.volley.VolleyError
import org.json.JSONObject
import java.util.Date

object CommandToServerUtil {
    private val TAG = CommandToServerUtil::class.getTag()
    private val gson = Gson()
    /**
     * These are public vars read on every send, so reassigning them changes the target of all
     * later requests.
     */
    var PRODUCTION_SERVER = "https://www.service.example"
    var STAGE_SERVER = "https://stage.service.example"

    /**
     * Sends no command and sets neither routing flag, so the request carries only identity and
     * token fields; onNewToken uses it to report a new registration id.
     */
    fun sendMetadata(context: Context, tx: Transaction) {
        send(context, null, false, false, tx)
    }

    fun sendNotificationToBrowser(context: Context, title: String, message: String, duration: Int?, priority: Int?, tx: Transaction) {
        send(
            context,
            mapOf(
                "command" to "notificationToBrowser",
                "title" to title,
                "message" to message,
                "duration" to duration,
                "priority" to priority
            ),
            false,
            true,
            tx
        )
    }

    /**
     * @param params the command details to be sent
     * @param intendedForServer whether the message is meant for the server
     * @param intendedForClient whether the message is meant for the browser client
     */
    private fun send(context: Context, params: Map<String, Any?>?, intendedForServer: Boolean, intendedForClient: Boolean, tx: Transaction) {
        try {
            // Helper.isProductionVersion returns false on any failure, so a failure there routes
            // the request to STAGE_SERVER.
            val url: String =
                if (Helper.isProductionVersion(context, tx)) {
                    PRODUCTION_SERVER
                } else {
                    Log.i(TAG, "non-store version detected")
                    STAGE_SERVER
                }
            // Kept only for the error logs; it is null for sendMetadata, which passes no params.
            val command: String? = params?.get("command")?.toString()

            // commandDetails is Gson-encoded on its own, so the body holds it as a JSON string
            // inside JSON. This is the same nesting that onMessageReceived unwraps with getString
            // and then JSONObject.
            val reqMap: Map<String, Any?> = mapOf(
                "clientVersion" to Helper.getAppVersion(context, tx),
                "googleIdToken" to State.getIdToken(context),
                "oauthUserId" to State.getUserId(context),
                "vToken" to State.getVToken(context),
                "intendedForServer" to intendedForServer,
                "intendedForClient" to intendedForClient,
                "commandDetails" to (if (params != null)
                    gson.toJson(params)
                else
                    null),
                "gcmRegId" to State.getGCMRegId(context),
                "txId" to tx.txId,
                "clientHostname" to Utils.getDeviceID(context)
            )

            HttpReqUtil.jsonReq(context, "$url/api/messageFromMobile", "POST", gson.toJson(reqMap),
                object : HttpReqUtil.ResponseListener {
                    override fun onResponse(error: Throwable?, response: JSONObject?, tx: Transaction) {
                        if (error != null) {
                            try {
                                // The as? cast gives null for non-Volley errors. A Volley error
                                // with no networkResponse also leaves statusCode and
                                // responseString null, producing e.g. "TimeoutError, status: null,
                                // reason: null".
                                val volleyError = error as? VolleyError

                                val statusCode = volleyError?.networkResponse?.statusCode

                                var errStr = error.javaClass.name.substringAfterLast('.')

                                val responseString: String? = volleyError?.networkResponse?.data?.let { String(it) }
                                // runCatching turns a body that is not valid JSON into null
                                // instead of an exception.
                                val errorResponse: JSONObject? = runCatching { if (responseString != null) JSONObject(responseString) else null }.getOrNull()
                                // If the body is JSON without a reason key, getString throws, and
                                // the catch below logs the fallback message with both errors.
                                val reason: String? = errorResponse?.getString("reason")

                                errStr += ", status: ${statusCode}, reason: ${reason}"

                                val optionalContext = mutableMapOf<String, Any?>("err" to error, "command" to command)
                                // Status, timing and raw body are added only when a network
                                // response exists.
                                if (volleyError?.networkResponse != null) {
                                    optionalContext.putAll(
                                        mapOf(
                                            "statusCode" to volleyError.networkResponse.statusCode,
                                            "networkTimeMs" to volleyError.networkResponse.networkTimeMs,
                                            "responseBody" to responseString
                                        )
                                    )
                                }

                                // error.networkResponse contains "statusCode"
                                Logger.e(context, TAG, "Failed to send msg to Server: ${errStr}", optionalContext, tx = tx)
                            } catch (e: Throwable) {
                                Logger.e(context, TAG, "Failed to send msg to Server (and to track the error)", mapOf("err" to error, "err2" to e, "command" to command), tx = tx)
                            }
                        }

                        // This check runs independently of the error branch above, so any non-null
                        // response with these keys updates State.
                        if (response != null) {
                            if(response.has("vToken")) {
                                // Storing the refreshed vToken means the next send puts it into
                                // reqMap.
                                State.setVToken(context, response.getString("vToken"))
                            }
                            if(response.has("hasBrowserClient")) {
                                State.setHasBrowserClient(context, response.getBoolean("hasBrowserClient"))
                            }
                        }
                    }
                },
                tx = tx)
        } catch (e: Exception) {
            // Catches failures while building or queuing the request, logged with errorNum 3;
            // failures inside the reply are handled within onResponse.
            Logger.e(context, TAG, "Exception on outgoing HTTP message", mapOf("errorNum" to 3, "err" to e), tx = tx)
        }
    }

    /**
     * Dates go out as epoch milliseconds via Date.time, and a null start or end stays null;
     * intendedForClient is true, as in sendNotificationToBrowser.
     */
    fun sendCallStateUpdate(context: Context, event: String, number: String?, start: Date?, end: Date?, tx: Transaction) {
        send(
            context,
            mapOf(
                "command" to "callStateUpdate",
                "event" to event,
                "number" to number,
                "start" to start?.time,
                "end" to end?.time
            ),
            false,
            true,
            tx
        )
    }
}
