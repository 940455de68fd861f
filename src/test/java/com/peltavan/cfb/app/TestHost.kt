/*
 * Gives every test a fresh start. NewProcessPlugin runs before each application is created: it
 * resets the app's static caches through reflection, records crashes instead of ending the run,
 * and points every server setting at a new StandInServer. TestHost holds that server and the crash
 * list, and its waitFor steps the main looper until a condition holds. AppTest's settle runs after
 * each test and keeps the looper going until Logger's flush permit has been free for 300 ms.
 */
package com.peltavan.cfb.app

import android.content.Intent
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.peltavan.cfb.app.standin.StandInServer
import com.peltavan.cfb.app.utils.CallUtil
import com.peltavan.cfb.app.utils.CommandToServerUtil
import com.peltavan.cfb.app.utils.HttpReqUtil
import com.peltavan.cfb.app.utils.Logger
import com.peltavan.cfb.app.utils.RatingUtil
import com.peltavan.cfb.app.utils.Utils
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.util.concurrent.Semaphore

/**
 * Robolectric makes a new application for each test in one process; this starts each test as a new
 * process of the app would: the app's process-wide caches are cleared, and a fresh stand-in server is
 * started with the settings pointed at it, before the application is created.
 */
class NewProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        (field(State::class.java, "mEditors").get(null) as MutableMap<*, *>).clear()
        listOf("mVer", "mDeviceId", "mPlayServicesVer", "mCountry").forEach { field(Utils::class.java, it).set(null, null) }
        field(Utils::class.java, "mCountryFetching").set(null, false)
        field(RatingUtil::class.java, "mCfbCallStartTime").set(null, null)
        field(CallUtil::class.java, "notificationChannelCreated").set(null, false)
        field(HttpReqUtil.HttpClientSingleton::class.java, "INSTANCE").set(null, null)
        // Clearing the stub's instance lets the new application initialize Firebase again.
        field(FirebaseApp::class.java, "instance").set(null, null)

        TestHost.crashes.clear()
        // This is set before the app is created, so the handler the app installs at start hands
        // crashes on to this one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> TestHost.crashes.add(e) }
        TestHost.restartServer()
        Logger.LOGGING_HOST = TestHost.server.address
        CommandToServerUtil.STAGE_SERVER = TestHost.server.address
        CommandToServerUtil.PRODUCTION_SERVER = TestHost.server.address
        Utils.GEO_HOST = TestHost.server.address
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}

object TestHost {
    lateinit var server: StandInServer
    /** What reached the platform's crash handler, which ends the process on a device. */
    val crashes = mutableListOf<Throwable>()

    /** What Google's sign-in screen answers with. */
    val signedInAccount: Intent
        get() = Intent().putExtra("email", "ann@mail.example").putExtra("id", "user-1").putExtra("idToken", "id-token-1")

    fun restartServer() {
        // The previous test's server is stopped before a new one takes over; on the first call
        // there is none to stop.
        if (::server.isInitialized) server.stop()
        server = StandInServer("FI").start()
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what; the stand-in got " + server.requests.map { it.path + " " + it.body.take(300) })
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/**
 * Lets the log records of a test reach the stand-in before Robolectric drops the main looper's queue:
 * a flush whose answer is dropped would keep the Logger's permit for good.
 */
abstract class AppTest {
    @After
    fun settle() {
        val permit = Logger::class.java.getDeclaredField("logsSemaphore").apply { isAccessible = true }.get(null) as Semaphore
        var quietSince = System.currentTimeMillis()
        val deadline = quietSince + 10_000
        // The loop ends after 300 ms without a held permit, or after 10 s. quietSince is reset
        // whenever a flush holds the permit, so a flush that holds it until 1.2 s ends the wait
        // near 1.5 s.
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (permit.availablePermits() == 0) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
    }
}
