/*
 * Sends one JSON request over Volley and hands the outcome to an optional listener together with
 * the caller's Transaction. jsonReq builds the request, adds the success and error callbacks and a
 * retry policy, then queues it on a shared client. HttpClientSingleton holds one lazily created
 * RequestQueue for the whole process. Both callbacks log through Logger, and catch anything the
 * listener throws.
 */
package com.peltavan.cfb.app.utils

import android.content.Context
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.getTag

import org.json.JSONObject

class HttpReqUtil {
    /**
     * Success calls pass a null error and the parsed response; failure calls pass the Volley error
     * and a null response, always with the same tx given to jsonReq.
     */
    interface ResponseListener {
        fun onResponse(error: Throwable?, response: JSONObject?, tx: Transaction)
    }

    class HttpClientSingleton constructor(context: Context) {
        companion object {
            /**
             * The volatile field and the second null check inside synchronized mean only one
             * instance is built across threads; the context from the first caller is the one kept.
             */
            @Volatile
            private var INSTANCE: HttpClientSingleton? = null

            fun getInstance(context: Context) =
                    INSTANCE ?: synchronized(this) {
                        INSTANCE ?: HttpClientSingleton(context).also { INSTANCE = it }
                    }
        }

        /**
         * The queue is created on the first addToRequestQueue call, not when the singleton is
         * constructed.
         */
        private val requestQueue: RequestQueue by lazy {
            // applicationContext is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            Volley.newRequestQueue(context.applicationContext)
        }

        fun <T> addToRequestQueue(req: Request<T>) {
            requestQueue.add(req)
        }
    }

    companion object {
        internal val TAG = HttpReqUtil::class.getTag()

        fun jsonReq(context: Context, url: String, method: String = "GET",
                            content: String? = null, responseListener: ResponseListener? = null,
                            dontTrackErrors: Boolean? = false, tx: Transaction) {
            // Any method other than "POST", in any letter case, is sent as GET. Non-null content
            // is parsed by JSONObject, which throws on malformed text in the caller's thread
            // before anything is queued.
            val jsonRequest = JsonObjectRequest(if (method.toUpperCase() == "POST") Request.Method.POST else Request.Method.GET,
                    url, if (content !== null) JSONObject(content) else null,
                    com.android.volley.Response.Listener<JSONObject> { response ->
                        try {
                            Log.d(TAG,
                                    "$method request sent to '$url',"
                                            + " body: '$content',"
                                            + " response: '$response'")
                            // This try keeps an exception thrown by the listener from escaping
                            // into Volley's delivery; it is reported with Logger.e instead.
                            responseListener?.onResponse(null, response, tx)
                        } catch (e: Throwable) {
                            Logger.e(context, TAG, "Error while handling $method response",
                                    mapOf("url" to url, "err" to e), dontTrackErrors, tx)
                        }
                    },
                    com.android.volley.Response.ErrorListener { error ->
                        try {
                            // True when the caller opted out or when a listener is present to
                            // receive the error.
                            val dontTrackError = dontTrackErrors == true || responseListener != null
                            // For example, dontTrackErrors false with a listener present still
                            // logs this warning, but with the flag set to true.
                            Logger.w(context, TAG, "Error while sending $method request",
                                    mapOf("url" to url, "err" to error), dontTrackError, tx)
                            responseListener?.onResponse(error, null, tx)
                        } catch (e: Throwable) {
                            Logger.e(context, TAG, "Error while handling $method error response",
                                    mapOf("url" to url, "err" to e), dontTrackErrors, tx)
                        }
                    })

            // 5000 ms timeout with zero retries, so one timed-out attempt goes straight to the
            // error listener.
            jsonRequest.retryPolicy = DefaultRetryPolicy(
                    5000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            HttpClientSingleton.getInstance(context).addToRequestQueue(jsonRequest)
        }
    }
}
