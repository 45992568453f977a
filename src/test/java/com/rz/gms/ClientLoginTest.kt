/*
 * Drives a full client through login, failure and reconnection against the Node server that Stub
 * runs, checking the outcome of each call, what the server saw and the connection states the
 * listener got. Each test builds a client with GMSManager.createGMSInstance and shares one States
 * listener, so states.seen.last() always reflects the most recent change from any client in that
 * test. Stub is started before and stopped after every test. Calls go through outcome, which hands
 * an Outcome callback to the client and lets code() block until the answer arrives.
 */
package com.rz.gms

import com.rz.gms.connect.Connect.Companion.CONNECTION_CHANGE_REASON_INTERRUPTED
import com.rz.gms.connect.Connect.Companion.CONNECTION_CHANGE_REASON_LOGINING
import com.rz.gms.connect.Connect.Companion.CONNECTION_CHANGE_REASON_LOGIN_FAILURE
import com.rz.gms.connect.Connect.Companion.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS
import com.rz.gms.connect.Connect.Companion.CONNECTION_CHANGE_REASON_LOGOUT
import com.rz.gms.connect.Connect.Companion.CONNECTION_CHANGE_REASON_RECONECT_LOGINING
import com.rz.gms.connect.Connect.Companion.CONNECTION_CHANGE_REASON_TOKEN
import com.rz.gms.connect.Connect.Companion.CONNECTION_STATE_CONNECTED
import com.rz.gms.connect.Connect.Companion.CONNECTION_STATE_CONNECTING
import com.rz.gms.connect.Connect.Companion.CONNECTION_STATE_DISCONNECTED
import com.rz.gms.connect.Connect.Companion.CONNECTION_STATE_RECONNECTING
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.Options
import com.rz.gms.statistics.LoganUtilWrapper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientLoginTest {
    private val stub = Stub()
    /**
     * The same Stub.API URL is passed twice to EnvConfig, so config reads and log uploads both
     * reach the stub on port 17301.
     */
    private val options = Options(EnvConfig(Stub.API, Stub.API))

    @Before
    fun start() {
        stub.start()
    }

    @After
    fun stop() {
        stub.stop()
    }

    @Test
    fun logsInThroughTheConfigAndTheTavernThenLogsOut() {
        val states = States()
        val client = GMSManager.createGMSInstance(RuntimeEnvironment.getApplication(), Stub.APP, options, states)
        try {
            // code() blocks up to 20 s for the callback: 0 means onSuccess, any other value is the
            // ErrorInfo code.
            assertEquals(0, outcome<Void> { client.login("u1", "secret", it) }.code())
            // handshake(1) waits until the stub has printed its first handshake line; its "query"
            // holds what the client sent when connecting.
            val query = stub.handshake(1).getJSONObject("query")
            assertEquals(listOf("tavern", Stub.APP), listOf(query.getString("app"), query.getString("roomId")))
            // The token field is itself a JSON string, so it is parsed a second time to read the
            // token and userId inside it.
            val token = JSONObject(query.getString("token"))
            assertEquals(listOf("secret", "u1"), listOf(token.getString("token"), token.getString("userId")))
            assertEquals(0, outcome<Void> { client.logout(it) }.code())
            assertEquals(
                listOf(CONNECTION_STATE_CONNECTING to CONNECTION_CHANGE_REASON_LOGINING,
                    CONNECTION_STATE_CONNECTED to CONNECTION_CHANGE_REASON_LOGIN_SUCCESS,
                    CONNECTION_STATE_DISCONNECTED to CONNECTION_CHANGE_REASON_LOGOUT),
                states.seen)
            // Forces the buffered statistics events out now, then waits for the stub to report an
            // upload.
            LoganUtilWrapper.updateImmediate()
            awaitUntil { stub.events("upload").isNotEmpty() }
        } finally {
            // Runs even when an assertion fails, so the statistics log thread has stopped before
            // the next test starts.
            releaseLog()
        }
        val events = stub.loggedEvents()
        assertEquals(listOf("StartLogin", "ConnectState", "ConnectState", "LoginResult", "ConnectState", "Logout"),
            events.map { it.getString("type") })
        assertTrue(events.all { it.getString("appId") == Stub.APP && it.getString("uid") == "u1" && it.has("deviceId") })
        // events[3] is LoginResult, whose elapsedInfo times both login phases; the checks only
        // require them to be non-negative.
        val elapsed = events[3].getJSONObject("elapsedInfo")
        assertTrue(elapsed.getLong("getServers") >= 0 && elapsed.getLong("connectServer") >= 0)
        // Reads the numbers written in the second ConnectState event, which was logged for the
        // connected step.
        assertEquals(listOf(3, 2), listOf(events[2].getInt("state"), events[2].getInt("reason")))
    }

    @Test
    fun loginFailuresReachTheCallbackWithTheirStateAndReason() {
        val states = States()
        // This overload takes no Context; "unknown-app" is not among the APPS the stub serves, so
        // the config read fails with -1.
        val unknown = GMSManager.createGMSInstance("unknown-app", options, states)
        assertEquals(-1, outcome<Void> { unknown.login("u1", "secret", it) }.code())
        assertEquals(CONNECTION_STATE_DISCONNECTED to CONNECTION_CHANGE_REASON_LOGIN_FAILURE, states.seen.last())
        val client = GMSManager.createGMSInstance(Stub.APP, options, states)
        // An empty token fails before any connection is made, and the error code equals
        // CONNECTION_CHANGE_REASON_TOKEN.
        assertEquals(CONNECTION_CHANGE_REASON_TOKEN, outcome<Void> { client.login("u1", "", it) }.code())
        assertEquals(CONNECTION_STATE_DISCONNECTED to CONNECTION_CHANGE_REASON_TOKEN, states.seen.last())
        stub.stop()
        // The settings override the tavern list the stub serves with a single server on 17309, a
        // port nothing listens on, so the config read succeeds but the connection cannot.
        val noTavern = Stub(mapOf("TAVERNS" to "http://127.0.0.1:17309")).start()
        try {
            assertEquals(CONNECTION_CHANGE_REASON_LOGIN_FAILURE, outcome<Void> { client.login("u1", "secret", it) }.code())
        } finally {
            noTavern.stop()
        }
        assertEquals(CONNECTION_STATE_DISCONNECTED to CONNECTION_CHANGE_REASON_LOGIN_FAILURE, states.seen.last())
        // After a failed login the user model must not count as logged in.
        assertFalse(client.userModel.isLogin)
    }

    @Test
    fun aDropReconnectsWithGrowingDelaysToTheNextServersAndLogoutEndsIt() {
        val states = States()
        val client = GMSManager.createGMSInstance(Stub.APP, options, states)
        assertEquals(0, outcome<Void> { client.login("u1", "secret", it) }.code())
        // The port of the first tavern that accepted the connection, one of 17302 to 17304.
        val firstPort = stub.handshake(1).getInt("port")
        stub.stop()
        // Stopping the stub drops the connection; isLoginDisconnect turns true once the client has
        // noticed.
        awaitUntil { client.userModel.isLoginDisconnect }
        assertEquals(CONNECTION_STATE_RECONNECTING to CONNECTION_CHANGE_REASON_INTERRUPTED, states.seen[2])
        // Down past the first attempt (after 1 s), up before the second (2 s later).
        Thread.sleep(1700)
        stub.start()
        awaitUntil { states.seen.last() == CONNECTION_STATE_CONNECTED to CONNECTION_CHANGE_REASON_LOGIN_SUCCESS }
        assertFalse(client.userModel.isLoginDisconnect)
        val attempt = CONNECTION_STATE_RECONNECTING to CONNECTION_CHANGE_REASON_RECONECT_LOGINING
        assertEquals(listOf(attempt, attempt), states.seen.subList(3, 5))
        // Attempts wait 1 s, then 2 s; each goes to the next of the three servers with a fresh query.
        assertTrue(states.times[3] - states.times[2] >= 1000 && states.times[4] - states.times[3] >= 2000)
        val handshake = stub.handshake(2)
        // The first attempt hits a stopped server and leaves no handshake, so the one that
        // succeeds is two servers further on: firstPort 17304 gives (2 + 2) % 3 = 1, so port
        // 17303.
        assertEquals(17302 + (firstPort - 17302 + 2) % 3, handshake.getInt("port"))
        // connectTimeStamp is no older than the second attempt's state change, so the token was
        // rebuilt for that attempt rather than reused.
        assertTrue(JSONObject(handshake.getJSONObject("query").getString("token")).getLong("connectTimeStamp") >= states.times[4])

        assertEquals(0, outcome<Void> { client.logout(it) }.code())
        // Counted right after logout; with no new handshake 1.5 s later, no reconnect timer
        // survived the logout.
        val handshakes = stub.events("handshake").size
        Thread.sleep(1500)
        assertEquals(handshakes, stub.events("handshake").size)
        assertEquals(CONNECTION_STATE_DISCONNECTED to CONNECTION_CHANGE_REASON_LOGOUT, states.seen.last())
    }
}
