// Stand-in for Google Sign-In (a sign-in service, not rebuilt here). The sign-in screen is the activity
// that answers signInIntent; its result carries the account in the extras "email", "id" and "idToken".
// The last account signed in is kept on the device, in the preferences file "google_sign_in".
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val email: String?, val id: String?, val idToken: String?)

class GoogleSignInClient(val signInIntent: Intent)

class GoogleSignInOptions private constructor(val requestEmail: Boolean, val serverClientId: String?) {
    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(false, null)
    }

    class Builder(options: GoogleSignInOptions) {
        private var requestEmail = options.requestEmail
        private var serverClientId = options.serverClientId
        fun requestEmail() = apply { requestEmail = true }
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun build() = GoogleSignInOptions(requestEmail, serverClientId)
    }
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val PREFS = "google_sign_in"
    private var appContext: Context? = null

    @JvmStatic fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        appContext = activity.applicationContext
        return GoogleSignInClient(Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms")
                .putExtra("requestEmail", options.requestEmail)
                .putExtra("serverClientId", options.serverClientId))
    }

    @JvmStatic fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString("id", null) ?: return null
        return GoogleSignInAccount(prefs.getString("email", null), id, prefs.getString("idToken", null))
    }

    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra("id")
                ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        val account = GoogleSignInAccount(data.getStringExtra("email"), id, data.getStringExtra("idToken"))
        // The account is kept only if getClient ran earlier in this process, because appContext is
        // set there. The real library keeps the signed-in account without depending on getClient.
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
                ?.putString("email", account.email)?.putString("id", id)?.putString("idToken", account.idToken)?.apply()
        return Tasks.forResult(account)
    }
}
