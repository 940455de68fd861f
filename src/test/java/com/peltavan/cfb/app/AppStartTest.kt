package com.peltavan.cfb.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as CFBApplication

    @Test
    fun startStoresFirstRunOnceAndTheCountry() {
        val firstRun = State.getFirstRunMS(app)!!
        assertTrue(firstRun > 0)
        // The pause means a second onCreate that overwrote the stored time would give a different
        // value.
        Thread.sleep(5)
        app.onCreate()
        assertEquals(firstRun, State.getFirstRunMS(app))
        TestHost.waitFor("the country") { State.getCountry(app) == "FI" }
    }

    @Test
    fun crashIsLoggedAndHandedOn() {
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf<Throwable>(crash), TestHost.crashes)
        TestHost.waitFor("the crash record") {
            TestHost.server.beacons.any { it["event"].asString == "Uncaught exception thrown" }
        }
    }
}
