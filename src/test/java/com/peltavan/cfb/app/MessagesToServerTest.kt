package com.peltavan.cfb.app

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.peltavan.cfb.app.utils.CommandToServerUtil
import com.peltavan.cfb.app.utils.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessagesToServerTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val tx = Transaction("tx-1")

    /**
     * Every call parses the bodies again, so reading sent() after waitFor sees every message
     * received up to that point.
     */
    private fun sent(): List<JsonObject> = TestHost.server.requests.filter { it.path == "/api/messageFromMobile" }
            .map { JsonParser.parseString(it.body).asJsonObject }

    @Test
    fun metadataThenANotificationCarryTheIssuedToken() {
        State.setUserId(app, "user-1")
        State.setGCMRegId(app, "token-1")
        TestHost.server.registerBrowserClient("user-1")
        CommandToServerUtil.sendMetadata(app, tx)
        TestHost.waitFor("the reply") { State.getVToken(app) != null }
        TestHost.waitFor("the browser client flag") { State.getHasBrowserClient(app) == true }
        val metadata = sent().single()
        assertEquals("user-1", metadata["oauthUserId"].asString)
        assertEquals("token-1", metadata["gcmRegId"].asString)
        assertEquals("tx-1", metadata["txId"].asString)
        assertEquals("1.0", metadata["clientVersion"].asString)
        // Metadata has no commandDetails; only a command such as the notification carries one.
        assertNull(metadata["commandDetails"])

        CommandToServerUtil.sendNotificationToBrowser(app, "CFB", "Call initiated", 3000, 0, tx)
        TestHost.waitFor("the notification") { sent().size == 2 }
        val notification = sent()[1]
        assertTrue(notification["intendedForClient"].asBoolean)
        assertFalse(notification["intendedForServer"].asBoolean)
        assertEquals(State.getVToken(app), notification["vToken"].asString)
        // commandDetails is a string that holds JSON, so it is parsed a second time.
        val details = JsonParser.parseString(notification["commandDetails"].asString).asJsonObject
        assertEquals("notificationToBrowser", details["command"].asString)
        assertEquals("Call initiated", details["message"].asString)
    }

    @Test
    fun errorReplyIsLoggedWithStatusAndReason() {
        State.setUserId(app, "user-1")
        State.setVToken(app, "not-the-issued-token")
        CommandToServerUtil.sendMetadata(app, tx)
        TestHost.waitFor("the error record") {
            TestHost.server.beacons.any { it["event"].asString == "Failed to send msg to Server: AuthFailureError, status: 403, reason: invalid vToken" }
        }
    }

    @Test
    fun logRecordsAreSentNumberedInOrderAndCleared() {
        Logger.i(app, "app-log/Test", "one", tx = tx)
        Logger.w(app, "app-log/Test", "two", mapOf("n" to 2, "none" to null), tx = tx)
        Logger.e(app, "app-log/Test", "three", tx = tx)
        // Four of the six calls are expected back: the untracked record and the debug record never
        // reach the server.
        Logger.i(app, "app-log/Test", "untracked", dontTrack = true, tx = tx)
        Logger.d(app, "app-log/Test", "debug", tx = tx)
        Logger.i(app, "app-log/Test", "last", tx = tx)
        val ours = { TestHost.server.beacons.filter { it["module"].asString == "Test" } }
        TestHost.waitFor("the records") { ours().size == 4 }
        // Sorting by record_num checks the numbering itself, not the order in which beacons
        // arrived.
        assertEquals(listOf("one", "two", "three", "last"), ours().sortedBy { it["record_num"].asInt }.map { it["event"].asString })
        assertEquals(listOf("info", "warn", "error", "info"), ours().sortedBy { it["record_num"].asInt }.map { it["level"].asString })
        // Every record number is distinct, so no number is used twice.
        assertEquals(ours().size, ours().map { it["record_num"].asInt }.toSet().size)
        assertTrue(TestHost.server.requests.filter { it.path == "/p1" }.all { it.body.contains("\"client_sending_time_ms\"") })
        TestHost.waitFor("the sent batch to be cleared") { State.getUnsentLogsStr(app) == null }
    }

    @Test
    fun failedFlushKeepsTheBatchAndOver100PendingArePurged() {
        // Records left from the start are sent first, so only this test's batch is pending when
        // the host changes.
        settle()
        // Port 9 on localhost has nothing expected to answer, so the flush fails.
        Logger.LOGGING_HOST = "http://127.0.0.1:9"
        State.setUnsentLogsStr(app, "{\"event\":\"old\"}")
        // A count of 101 stands for more than 100 pending records. The failed flush drops the old
        // batch and keeps only the new record, which leaves a count of 1.
        State.setUnsentLogsCount(app, 101)
        Logger.i(app, "app-log/Test", "kept", tx = tx)
        TestHost.waitFor("the failed flush") { ShadowLog.getLogs().any { it.msg.startsWith("Failed to flush log(s)") } }
        val kept = State.getUnsentLogsStr(app)!!
        assertTrue(kept.contains("\"event\":\"kept\""))
        assertFalse(kept.contains("old"))
        assertEquals(1, State.getUnsentLogsCount(app))

        Logger.LOGGING_HOST = TestHost.server.address
        // With the host restored, an explicit flush sends the kept batch.
        Logger.flush(app, tx)
        TestHost.waitFor("the kept record") { TestHost.server.beacons.any { it["event"].asString == "kept" } }
    }
}
