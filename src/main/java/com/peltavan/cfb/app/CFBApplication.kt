package com.peltavan.cfb.app

import android.app.Application
import android.util.Log

import com.peltavan.cfb.app.extensions.getTag
import com.peltavan.cfb.app.utils.Logger
import com.peltavan.cfb.app.utils.Utils

class CFBApplication : Application() {
    private val TAG = this::class.getTag()
    /**
     * Captured at construction, before onCreate installs the replacement, so crashes can still be
     * passed on to it.
     */
    private val mOriginalUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate() {
        val tx = Transaction.generateTransaction("appStart")
        super.onCreate()
        Log.i(TAG, "== application started ==")

        //set global uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler{
            override fun uncaughtException(thread: Thread, e: Throwable) {
                handleUncaughtException(thread, e)
            }
        })

        //save start timestamp if first run
        if(State.getFirstRunMS(this) == 0L) {
            // A never-set value reads as 0, so this records the timestamp only on first launch.
            State.setFirstRunMS(this, System.currentTimeMillis())
            Logger.i(this, TAG, "First app init", tx = tx)
        }

        Utils.getCountry(this, tx)
    }

    private fun handleUncaughtException(thread: Thread, e: Throwable){
        val tx = Transaction.generateTransaction("unhandledEx")
        Logger.e(this, TAG, "Uncaught exception thrown", mapOf("errorNum" to 0, "err" to e), tx = tx)
        // Forwarding after logging keeps the previous crash behaviour.
        mOriginalUncaughtHandler.uncaughtException(thread, e)
    }
}
