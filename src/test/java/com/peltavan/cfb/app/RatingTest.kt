/*
 * Follows the rating prompt from calls through to the RateActivity dialog. A call here is a
 * CallActivity start followed by off-hook and idle broadcasts, which CallStateReceiver handles.
 * After the second such call by a signed-in user, the idle broadcast starts RateActivity. There is
 * no prompt when the user declined or when idle comes without a call. Each dialog button is
 * checked for what it stores and what it starts.
 */
package com.peltavan.cfb.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.google.gson.JsonParser
import com.peltavan.cfb.app.activities.CallActivity
import com.peltavan.cfb.app.activities.RateActivity
import org.junit.Assert.assertEquals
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
class RatingTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    /** A call that CallActivity starts; returns what was started after it, once the phone is idle again. */
    private fun callThenHangUp(): Intent? {
        Robolectric.buildActivity(CallActivity::class.java, Intent().putExtra("NUMBER", "555 1234")).setup()
        // Drains the dial and anything else CallActivity started, so the returned intent is only
        // what came after hang-up.
        while (shadowOf(app).nextStartedActivity != null) Unit
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        Thread.sleep(10)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        return shadowOf(app).nextStartedActivity
    }

    private fun phoneState(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        // Broadcasts are delivered on the main looper, so it is run before the next step reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun secondShortCallAsksForARating() {
        State.setUserId(app, "user-1")
        // The first finished call starts nothing.
        assertNull(callThenHangUp())
        assertEquals(RateActivity::class.java.name, callThenHangUp()!!.component!!.className)
        assertEquals(2, State.getFinishedCalls(app))
        TestHost.waitFor("the call state updates") {
            // Two calls, each with an off-hook and an idle, give four updates.
            TestHost.server.requests.count { it.body.contains("callStateUpdate") } == 4
        }
        // Requests with an empty body are read as an empty object so that parsing succeeds, and
        // only messages with commandDetails are kept.
        val ended = TestHost.server.requests.map { JsonParser.parseString(it.body.ifEmpty { "{}" }).asJsonObject }
                .mapNotNull { it["commandDetails"]?.asString }.map { JsonParser.parseString(it).asJsonObject }
                .last { it["command"].asString == "callStateUpdate" }
        assertEquals("ended", ended["event"].asString)
        assertTrue(ended["end"].asLong > 0)
        // An ended update carries only an end time.
        assertNull(ended["start"])
    }

    @Test
    fun noPromptWhenDeclinedOrWithoutAStartedCall() {
        // An idle with no call before it is not counted as finished.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(0, State.getFinishedCalls(app))
        State.setDontAskForRating(app, "true")
        callThenHangUp()
        // With the flag set, even the second call starts nothing, though both calls are counted.
        assertNull(callThenHangUp())
        assertEquals(2, State.getFinishedCalls(app))
    }

    private fun choose(button: Int): RateActivity {
        val activity = Robolectric.buildActivity(RateActivity::class.java).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        TestHost.waitFor("the screen to close") { activity.isFinishing }
        return activity
    }

    @Test
    fun eachRatingChoiceDoesWhatItSays() {
        choose(AlertDialog.BUTTON_NEUTRAL)
        // Later stores nothing.
        assertNull(State.getDontAskForRating(app))
        choose(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("true", State.getDontAskForRating(app))
        // The flag is cleared so that the Rate button's own effect can be seen.
        State.setDontAskForRating(app, null)
        val store = shadowOf(choose(AlertDialog.BUTTON_POSITIVE)).nextStartedActivity
        assertEquals("market://details?id=com.peltavan.cfb.app", store.dataString)
        assertEquals("true", State.getDontAskForRating(app))
    }
}
