/*
 * Shared base for the app's activities: a per-class log tag, a dialog builder that uses the
 * Material alert theme on Lollipop and later, and helpers that log a message and show it as a
 * short toast on the UI thread. The shorter showError overloads pass null for the exception and
 * false for dontTrack, then delegate to the four-argument form.
 */
package com.peltavan.cfb.app.activities

import android.app.AlertDialog
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.getTag
import com.peltavan.cfb.app.utils.Logger

open class ActivityBase : AppCompatActivity() {

    protected val TAG = this::class.java.getTag()

    /** The app's dialog style: Material where the platform has it. */
    protected fun alertDialogBuilder() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            else
                AlertDialog.Builder(this)

    protected fun showInfo(message: String, tx: Transaction) {
        Log.i(TAG, message)
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    protected fun showError(messageToUser: String, e: Exception?,
                            dontTrack: Boolean?, tx: Transaction) {
        Log.e(TAG, messageToUser, e)
        // A null dontTrack counts as tracking, so only an explicit true skips the Logger report,
        // while the Log.e above runs in every case.
        if (dontTrack != true) Logger.e(this, TAG, messageToUser, mapOf("errorNum" to 1, "err" to e), dontTrack, tx)
        runOnUiThread {
            Toast.makeText(this, messageToUser, Toast.LENGTH_SHORT).show()
        }
    }

    protected fun showError(messageToUser: String, e: Exception? = null, tx: Transaction) {
        showError(messageToUser, e, false, tx)
    }

    protected fun showError(s: String, transaction: Transaction) {
        showError(s, null, transaction)
    }
}
