/*
 * Places a phone call to the number passed in the launching intent, then closes without showing
 * any UI. On success it records the started call and notifies the browser side. If the platform
 * refuses the call with a SecurityException, it logs the failure, asks the browser side to prompt
 * for permissions, and opens EntryActivity in a new task so the user can grant them.
 */
package com.peltavan.cfb.app.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.utils.CommandToServerUtil
import com.peltavan.cfb.app.utils.Logger
import com.peltavan.cfb.app.utils.RatingUtil

class CallActivity : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val transaction = Transaction.generateTransaction("callStart")
        super.onCreate(savedInstanceState)

        val number: String = intent.getStringExtra("NUMBER")
        // Characters up to and including space are trimmed from both ends only, so "\t0123 45 "
        // becomes "tel:0123 45".
        val cleanedNumber = "tel:${number.trim { it <= ' ' }}"

        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse(cleanedNumber)

        try {
            startActivity(intent)
            RatingUtil.markCFBCallStarted(this, transaction)
            CommandToServerUtil.sendNotificationToBrowser(this, "Call From Browser", "Call initiated", 3000, 0, transaction)
        } catch (se: SecurityException) {
            Logger.e(this, TAG, "call failed due to SecurityException", mapOf("errorNum" to 6, "err" to se), tx = transaction)
            CommandToServerUtil.sendNotificationToBrowser(this, "Call From Browser",
                    "Permissions to execute calls required - " +
                            "Please open the Android app, grant permissions and try again", null, 2, transaction)
            val intent = Intent(this, EntryActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        // finish runs on both paths, so this activity never remains on screen.
        finish()
    }
}
