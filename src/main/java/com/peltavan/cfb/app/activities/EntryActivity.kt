/*
 * Runs first-time setup: it checks Google Play Services, then starts Firebase messaging
 * registration and Google sign-in, and asks for CALL_PHONE once sign-in succeeds. Each path ends
 * in displayActivityIfInitComplete, which shows the main text only when sign-in data, a messaging
 * id and the permission are all present, and only once per instance. Results delivered by the
 * framework reload their Transaction by request code, because the one saved before the request is
 * not otherwise reachable there. Unavailable Play Services or a failed sign-in flushes the Logger
 * and finishes the activity.
 */
package com.peltavan.cfb.app.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.peltavan.cfb.app.R
import com.peltavan.cfb.app.State
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.containsOnly
import com.peltavan.cfb.app.extensions.isPermissionGranted
import com.peltavan.cfb.app.extensions.shouldShowPermissionRationale
import com.peltavan.cfb.app.utils.CommandToServerUtil
import com.peltavan.cfb.app.utils.Logger
import com.peltavan.cfb.app.utils.Utils

class EntryActivity : ActivityBase(), ActivityCompat.OnRequestPermissionsResultCallback {

    companion object{
        /**
         * Also the key under which the Transaction is saved before the permission request and
         * loaded again in onRequestPermissionsResult.
         */
        const val REQUEST_CALL_PHONE = 0
        /**
         * Also the key under which the Transaction is saved across startActivityForResult and
         * loaded in onActivityResult.
         */
        const val RC_SIGN_IN = 9001
    }

    /**
     * Set when the permission is already held or has just been granted. Nothing here resets it.
     */
    private var mCallPermissionGranted = false
    /**
     * Makes displayActivityIfInitComplete act only the first time all its conditions hold,
     * although onResume and several callbacks call it.
     */
    private var mSetupComplete = false

    private var textView_mainText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val transaction = Transaction.generateTransaction("entryStart")
        Logger.i(this, TAG, "initializing activity...", tx =  transaction)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_entry)
        textView_mainText = findViewById<TextView>(R.id.textView_mainText)

        // All further setup starts from this check.
        checkGooglePlayServices(transaction)
    }

    override fun onPause() {
        val transaction = Transaction.generateTransaction("onPause")
        super.onPause()
        Logger.flush(this, transaction)
    }
    override fun onResume() {
        val transaction = Transaction.generateTransaction("onResume")
        super.onResume()
        // Re-checks completion on return, for example after the permission dialog or the sign-in
        // screen.
        displayActivityIfInitComplete(transaction)
    }

    private fun checkGooglePlayServices(tx: Transaction) {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (status == ConnectionResult.SUCCESS) {
            afterGooglePlayServicesCheck(tx, true)
        } else {
            Logger.e(this, TAG, "Invalid GooglePlayServices status",
                    mapOf("status" to status, "googlePlayServicesVer" to Utils.getGooglePlayServicesVersion(this)), tx = tx)
            // The only button is Close, which leads to afterGooglePlayServicesCheck with false, so
            // the activity flushes and finishes.
            alertDialogBuilder()
                    .setMessage("\"Call From Browser\" relies on Google Play Services, please make sure it's enabled and " +
                            "up-to-date, and try again")
                    .setNegativeButton("Close") { _, _ -> afterGooglePlayServicesCheck(tx, false)}
                    .create().show()
        }
    }

    private fun afterGooglePlayServicesCheck(tx: Transaction, success: Boolean) {
        if (!success) {
            Logger.flush(this, tx)
            finish()
        } else {
            initFCM(tx)
            initSignIn(tx)
            // Messaging registration and sign-in may finish later in their own callbacks, which
            // call the same check. This call covers state that is already complete.
            displayActivityIfInitComplete(tx)
        }
    }

    private fun initPermissions(tx: Transaction) {
        // When the permission is already held, no dialog is shown. onSignInComplete then runs the
        // display check right after this returns.
        if (!isPermissionGranted(Manifest.permission.CALL_PHONE)) {
            requestPermission(Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE, tx)
        } else {
            mCallPermissionGranted = true
            Log.i(TAG, "CALL_PHONE permission has already been granted")
        }
    }

    private fun requestPermission(permission: String, reqId: Int, tx: Transaction) {
        // After an earlier refusal, a snackbar explains the need first and its Grant action opens
        // the system dialog. Otherwise the system dialog opens directly.
        if (shouldShowPermissionRationale(permission)) {
            // substringAfterLast('.') shortens "android.permission.CALL_PHONE" to "CALL_PHONE" for
            // the log.
            Logger.i(this, TAG, "${permission.substringAfterLast('.')} permission has NOT been granted. " +
                    "Requesting permission with rationale...", tx = tx)
            showPermissionReqSnackbar(permission, reqId, tx)
        } else {
            Logger.i(this, TAG, "${permission.substringAfterLast('.')}  permission has NOT been granted. " +
                    "Requesting permission...", tx = tx)
            showPermissionReqDialog(permission, reqId, tx)
        }
    }

    private fun showPermissionReqSnackbar(permission: String, reqId: Int, tx: Transaction) {
        // LENGTH_INDEFINITE keeps the snackbar up until the user acts, so setup waits on the Grant
        // action.
        Snackbar.make(findViewById<LinearLayout>(R.id.mainLayout), R.string.permission_process_outgoing_calls_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction("Grant") { showPermissionReqDialog(permission, reqId, tx) }
                .show()
    }

    private fun showPermissionReqDialog(permission: String, reqId: Int, tx: Transaction) {
        // Must be saved before requesting, because the result arrives in a separate callback that
        // can find it only by reqId.
        Transaction.save(this, tx, reqId)
        ActivityCompat.requestPermissions(this, arrayOf(permission), reqId)
    }


    override fun onRequestPermissionsResult(reqId: Int, permissions: Array<out String>, grantResults: IntArray) {
        val transaction = Transaction.load(this, reqId, "permReqRes")
        when (reqId) {
            REQUEST_CALL_PHONE -> {
                // Every entry must equal PERMISSION_GRANTED. Otherwise the rationale snackbar is
                // shown again, so setup cannot finish until the user grants.
                if (grantResults.containsOnly(PackageManager.PERMISSION_GRANTED)) {
                    mCallPermissionGranted = true
                    Logger.i(this, TAG, "CALL_PHONE permission has been granted", tx = transaction)
                } else {
                    Logger.i(this, TAG, "CALL_PHONE permission has been denied. Requesting permission with rationale...", tx = transaction)
                    showPermissionReqSnackbar(Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE, transaction)
                }
            } else -> super.onRequestPermissionsResult(reqId, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val transaction = Transaction.load(this, requestCode, "actRes")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // Failures are wrapped in the returned Task as well, and handleSignInResult unpacks
            // them.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task, transaction)
        }
    }

    private fun initFCM(tx: Transaction) {
        FirebaseApp.initializeApp(this)
        with (FirebaseInstanceId.getInstance()) {
            // Both outcomes reach onFCMRegComplete, with token null when the task failed or gave
            // no token.
            getInstanceId().addOnCompleteListener { task ->
                // the result of a failed task must not be read
                val token =  if (task.isSuccessful) task.result?.token else null
                if (task.isSuccessful && token != null) Logger.i(this@EntryActivity, TAG, "FCM initialization complete", tx = tx)
                else Logger.w(this@EntryActivity, TAG, "FCM initialization failed",
                            mapOf("errorNum" to 7, "err" to task.exception), tx = tx)
                onFCMRegComplete(token, tx)
            }
        }
    }

    private fun onFCMRegComplete(token: String?, tx: Transaction) {
        State.setGCMRegId(this, token)
        displayActivityIfInitComplete(tx)
    }

    /**
     * Reads back whatever id onFCMRegComplete stored, possibly in an earlier run.
     */
    private fun hasFCMData(tx: Transaction) = State.getGCMRegId(this) != null

    private fun initSignIn(tx: Transaction) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.server_client_id))
                .build()

        val googleSignInClient = GoogleSignIn.getClient(this, gso)

        val account = GoogleSignIn.getLastSignedInAccount(this)
        // The sign-in screen is skipped only when a cached account exists and a user id is already
        // stored. Otherwise the result returns through onActivityResult.
        if (account == null || State.getUserId(this) == null) {
            val signInIntent = googleSignInClient.signInIntent
            Transaction.save(this, tx, RC_SIGN_IN)
            startActivityForResult(signInIntent, RC_SIGN_IN)
        } else {
            onSignInComplete(account, tx)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>, tx: Transaction) {
        var account: GoogleSignInAccount? = null
        try {
            // getResult throws ApiException when sign-in did not succeed. account then stays null
            // and onSignInComplete finishes the activity.
            account = completedTask.getResult(ApiException::class.java)
        } catch (e: ApiException) {
            Logger.e(this, TAG, "Sign-in failed", mapOf("errorNum" to 2, "err" to e,
                    "statusCode" to e.statusCode, "googlePlayServicesVer" to Utils.getGooglePlayServicesVersion(this)), tx = tx)
        }
        onSignInComplete(account, tx)
    }

    private fun onSignInComplete(account: GoogleSignInAccount?, tx: Transaction) {
        if (account == null) {
            Logger.flush(this, tx)
            finish()
        } else {
            Logger.i(this, TAG, "Sign-In complete", mapOf("googlePlayServicesVer" to Utils.getGooglePlayServicesVersion(this)), tx = tx)

            // These values are stored before the permission step, so hasSignInData can pass when
            // the last condition arrives.
            State.setEmail(this, account.email!!)
            State.setUserId(this, account.id!!)
            State.setIdToken(this, account.idToken!!)

            initPermissions(tx)
            displayActivityIfInitComplete(tx)
            // Runs on every completed sign-in, whether cached or interactive.
            CommandToServerUtil.sendMetadata(this, tx)
        }
    }

    private fun hasSignInData(tx: Transaction) = State.getIdToken(this) != null && State.getUserId(this) != null

    private fun displayActivityIfInitComplete(tx: Transaction) {
        // The first caller to find all four conditions true sets mSetupComplete, so later calls do
        // nothing.
        if (hasSignInData(tx) && hasFCMData(tx) && mCallPermissionGranted && !mSetupComplete) {
            mSetupComplete = true
            val startedCalls = State.getStartedCalls(this) ?: 0
            val email = State.getEmail(this) ?: ""
            Logger.i(this, TAG, "app init complete", mapOf("startedCalls" to startedCalls), tx = tx)

            // For example, a null browser-client flag with 2 started calls gives true and shows
            // the thank-you text. A null flag with 0 calls shows the setup instructions with a
            // link that mails the user's own address.
            val didSubmitEmail = State.getHasBrowserClient(this) == true || startedCalls > 0
            runOnUiThread {
                textView_mainText!!.text = Html.fromHtml(
                        if (didSubmitEmail)
                            "<b>Thank you for using CFB!</b><br>" +
                                    "<br>Don't forget to <a href=\"${Uri.parse("market://details?id=$packageName")}\">rate us</a> if you like our service :)" +
                                    "<br><br><br><br><b>Keep in touch:</b><br><br>Email: <a href=\"mailto:support@mail.example\">support@mail.example</a>"
                        else
                            "<b>To complete the installation:</b><br>" +
                                    "<br>Install our Chrome extension on your computer, if you haven't already<br>" +
                            "(<a href=\"mailto:$email?" +
                                    "subject=Reminder%3A%20Install%20%22Call%20From%20Browser%22%20for%20Chrome" +
                                    "&body=You%20sent%20a%20reminder%20to%20install%20%22Call%20From%20Browser%22%20for%20Chrome%3A%0A" +
                                    "https%3A//store.example/detail/call-from-browser/extension-id%0A%0A" +
                                    "Sincerely%2C%0AThe%20Call%20From%20Browser%20Team" +
                            "\">email yourself the address</a>)<br>" +
                                    "<br>And don't forget to <a href=\"${Uri.parse("market://details?id=$packageName")}\">rate us</a> if you like our service :)" +
                                    "<br><br><br><br><b>Keep in touch:</b><br><br>Email: <a href=\"mailto:support@mail.example\">support@mail.example</a>"
                )
                // Without this movement method, the links in the rendered HTML would display but
                // not respond to taps.
                textView_mainText!!.movementMethod = LinkMovementMethod.getInstance()
            }
            Logger.flush(this, tx)
        }
    }
}
