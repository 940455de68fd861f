/*
 * Shows one dialog with three choices and closes the screen once it is dismissed, whichever button
 * was pressed. Rate and Don't ask again both store "true" through State.setDontAskForRating. Later
 * stores nothing, so the prompt can come again.
 */
package com.peltavan.cfb.app.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.peltavan.cfb.app.State

/**
 * Asks the user to rate the app; closes after any choice. Rating or declining stores "don't ask".
 */
class RateActivity : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alertDialogBuilder()
                .setMessage("Enjoying CFB? Please take a moment to rate it")
                .setPositiveButton("Rate") { _, _ ->
                    State.setDontAskForRating(this, "true")
                    // The flag is already stored when the store page is opened for this app's own
                    // package name.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                }
                .setNegativeButton("Don't ask again") { _, _ -> State.setDontAskForRating(this, "true") }
                .setNeutralButton("Later") { _, _ -> }
                .setOnDismissListener { finish() }
                .create().show()
    }
}
