/*
 * Feeds push messages to the app's FirebaseMessagingService by starting it with intents:
 * ACTION_MESSAGE with txId and commandDetails extras, or ACTION_NEW_TOKEN with a token. A call
 * command starts CallActivity, which dials and counts the call. In the background the call becomes
 * a full-screen notification instead. If CallActivity can't be started, the entry screen opens and
 * the browser is told. Other commands and a missing payload are only logged. A new token is always
 * stored but reaches the server only for a signed-in user.
 */
package com.peltavan.cfb.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import com.google.firebase.messaging.FirebaseMessagingService.Companion.ACTION_MESSAGE
import com.google.firebase.messaging.FirebaseMessagingService.Companion.ACTION_NEW_TOKEN
import com.peltavan.cfb.app.activities.CallActivity
import com.peltavan.cfb.app.activities.EntryActivity
import com.peltavan.cfb.app.services.FirebaseMessagingService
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

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun push(intent: Intent) =
            Robolectric.buildService(FirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

    /**
     * browser-tx-1 is the sender's transaction id; tests look for it in the tx_id of log beacons.
     */
    private fun command(details: String) = Intent(ACTION_MESSAGE).putExtra("txId", "browser-tx-1").putExtra("commandDetails", details)

    private fun beacon(event: String) = TestHost.server.beacons.firstOrNull { it["event"].asString == event }

    private fun messagesToServer() = TestHost.server.requests.filter { it.path == "/api/messageFromMobile" }

    @Test
    fun callCommandDialsTheTrimmedNumberAndCountsTheCall() {
        // The number has a leading space and a trailing newline. The dial intent shows only the
        // ends trimmed, with the inner space kept.
        push(command("{\"command\":\"call\",\"number\":\" 555 1234\\n\"}"))
        val callIntent = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, callIntent.component!!.className)

        val call = Robolectric.buildActivity(CallActivity::class.java, callIntent).setup().get()
        // CallActivity starts the dial itself, so the dial intent is read from that activity, not
        // from the application.
        val dial = shadowOf(call).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:555 1234", dial.dataString)
        // This counts started calls; RatingTest counts finished calls separately.
        assertEquals(1, State.getStartedCalls(app))
        assertTrue(call.isFinishing)
        TestHost.waitFor("the sender's tx in the log") { beacon("call requested")?.get("tx_id")?.asString == "browser-tx-1" }
        TestHost.waitFor("the browser notice") { messagesToServer().any { it.body.contains("Call initiated") } }
    }

    @Test
    fun inTheBackgroundTheCallIsAFullScreenNotification() {
        // One running process with this app's pid, marked cached, stands for the app being in the
        // background.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
                ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
                    importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                }))
        push(command("{\"command\":\"call\",\"number\":\"555 1234\"}"))
        // Nothing is started in the background; the call waits in the notification instead.
        assertNull(shadowOf(app).nextStartedActivity)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("CFB", notification.channelId)
        assertEquals("Tap to call 555 1234", shadowOf(notification).contentTitle)
        assertEquals(R.drawable.smallnotif, notification.smallIcon.resId)
        assertNotNull(notification.fullScreenIntent)
    }

    @Test
    fun whenCallActivityCannotStartTheBrowserIsToldAndTheEntryScreenOpens() {
        // Removing CallActivity from the package manager and turning on checkActivities makes
        // starting it fail.
        shadowOf(app.packageManager).removeActivity(ComponentName(app, CallActivity::class.java))
        shadowOf(app).checkActivities(true)
        push(command("{\"command\":\"call\",\"number\":\"555 1234\"}"))
        assertEquals(EntryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        TestHost.waitFor("the reinstall notice") { messagesToServer().any { it.body.contains("please reinstall the Android app") } }
    }

    @Test
    fun unsupportedCommandAndBadPayloadAreOnlyLogged() {
        push(command("{\"command\":\"hangup\"}"))
        // This message has no commandDetails, so handling it fails, and the error beacon still
        // carries this message's txId.
        push(Intent(ACTION_MESSAGE).putExtra("txId", "browser-tx-2"))
        assertNull(shadowOf(app).nextStartedActivity)
        TestHost.waitFor("the unsupported command record") { beacon("received unsupported command") != null }
        TestHost.waitFor("the bad payload record") {
            beacon("Error in FirebaseMessagingService.onMessageReceived()")?.get("tx_id")?.asString == "browser-tx-2"
        }
    }

    @Test
    fun newTokenIsStoredAndSentOnlyWhenSignedIn() {
        // There is no user id yet, so the token is stored but no metadata goes out.
        push(Intent(ACTION_NEW_TOKEN).putExtra("token", "token-1"))
        assertEquals("token-1", State.getGCMRegId(app))
        State.setUserId(app, "user-1")
        push(Intent(ACTION_NEW_TOKEN).putExtra("token", "token-2"))
        TestHost.waitFor("the metadata") { messagesToServer().isNotEmpty() }
        // The pause gives a second, unexpected metadata message time to arrive before the count is
        // checked.
        Thread.sleep(200)
        assertEquals(1, messagesToServer().size)
        assertTrue(messagesToServer()[0].body.contains("\"gcmRegId\":\"token-2\""))
    }
}
