/*
 * Drives EntryActivity through Google sign-in using the stubbed GoogleSignIn and
 * GoogleApiAvailability. Play services counts as present only after withPlayServices installs its
 * package, and the sign-in screen is answered with TestHost.signedInAccount or with a cancel. One
 * test follows the whole path: sign-in, stored account and push token, the metadata request, and
 * then a second start that reuses the cached account. Other tests cover the missing Play services
 * dialog, a cancelled sign-in and a denied call permission.
 */
package com.peltavan.cfb.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.peltavan.cfb.app.activities.EntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EntryActivityTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val account = TestHost.signedInAccount

    /**
     * The stubbed availability check looks only for this installed package; without it
     * EntryActivity shows the Play services dialog.
     */
    private fun withPlayServices() =
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    /** Starts the screen and answers the sign-in screen it opens with the given result. */
    private fun startAndSignIn(resultCode: Int, result: Intent?): EntryActivity {
        val activity = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.action)
        // A serialized transaction is stored under RC_SIGN_IN while the sign-in screen is open and
        // removed once its result comes back; the two asserts check both ends.
        assertNotNull(State.getSerTx(activity, EntryActivity.RC_SIGN_IN))
        shadowOf(activity).receiveResult(signIn.intent, resultCode, result)
        assertNull(State.getSerTx(activity, EntryActivity.RC_SIGN_IN))
        return activity
    }

    private fun mainText(activity: Activity) = activity.findViewById<TextView>(R.id.textView_mainText).text.toString()

    @Test
    fun setupCompletesAfterSignInThenThanksOnceABrowserClientIsThere() {
        withPlayServices()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        TestHost.server.registerBrowserClient("user-1")
        val activity = startAndSignIn(Activity.RESULT_OK, account)
        TestHost.waitFor("the setup text") { mainText(activity).startsWith("To complete the installation") }
        assertEquals("ann@mail.example", State.getEmail(app))
        assertEquals("id-token-1", State.getIdToken(app))
        // The test never supplies a push token, so the app must have stored one by the time the
        // setup text shows.
        assertNotNull(State.getGCMRegId(app))

        TestHost.waitFor("the metadata reply") { State.getHasBrowserClient(app) == true }
        // first picks the earliest message to that path, the metadata sent after sign-in.
        val sent = TestHost.server.requests.first { it.path == "/api/messageFromMobile" }.body
        assertTrue(sent, sent.contains("\"oauthUserId\":\"user-1\""))

        // Next start: the cached account, no sign-in screen.
        val again = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        // The GoogleSignIn stub returns the account it kept in its preferences file at the first
        // sign-in, so no sign-in screen is requested this time.
        assertNull(shadowOf(again).nextStartedActivityForResult)
        TestHost.waitFor("the thank-you text") { mainText(again).startsWith("Thank you for using CFB!") }
    }

    @Test
    fun missingPlayServicesShowsTheDialogWhoseCloseFinishes() {
        // There is no withPlayServices here, so the stubbed check reports SERVICE_MISSING.
        val activity = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("relies on Google Play Services"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // waitFor runs the main looper until the dialog's close has finished the screen.
        TestHost.waitFor("the screen to finish") { activity.isFinishing }
    }

    @Test
    fun cancelledSignInFinishes() {
        withPlayServices()
        val activity = startAndSignIn(Activity.RESULT_CANCELED, null)
        // With a cancel the stub gives a CANCELED failure. The screen is already finishing when
        // the result returns, and no user id is stored.
        assertTrue(activity.isFinishing)
        assertNull(State.getUserId(app))
    }

    @Test
    fun deniedCallPermissionShowsTheRationale() {
        withPlayServices()
        val activity = startAndSignIn(Activity.RESULT_OK, account)
        // There is no grant here, so after sign-in the activity asks for CALL_PHONE itself.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        val rationale = activity.getString(R.string.permission_process_outgoing_calls_rationale)
        TestHost.waitFor("the rationale snackbar") { findText(activity.window.decorView, rationale) }
        // After a denial the main text stays empty, so setup goes no further.
        assertEquals("", mainText(activity))
    }

    /**
     * Walks the view tree depth first and is true when any TextView holds exactly the given text.
     */
    private fun findText(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { findText(view.getChildAt(it), text) }
        else -> false
    }
}
