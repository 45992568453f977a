/*
 * Runs real clients against Stub under Robolectric, with Stub started before each test and stopped
 * after it. The tests cover a join, send, receive, member list, leave and release between two
 * users, then the error codes of the channel rules. The last test covers a connection drop during
 * which one channel is left and the other is rejoined after the reconnect. A success is expected
 * as code 0 from outcome.
 */
package com.rz.gms

import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.client.impl.GMSClientImpl
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.statistics.LoganUtilWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val stub = Stub()
    private val options = Options(EnvConfig(Stub.API, Stub.API))

    class Inbox : GMSChannelListener {
        // Copy-on-write because messages arrive from the socket while the test reads the list.
        val received = CopyOnWriteArrayList<Pair<String, String>>()
        override fun onMessageReceived(message: GMSMessage, fromUid: String) {
            received += message.text to fromUid
        }
    }

    @Before
    fun start() {
        stub.start()
    }

    @After
    fun stop() {
        stub.stop()
    }

    private fun login(client: GMSClientImpl, uid: String) = client.also {
        // The token is derived from the uid, for example token-alice.
        assertEquals(0, outcome<Void> { result -> it.login(uid, "token-$uid", result) }.code())
    }

    /**
     * Uses the createGMSInstance overload without a Context, unlike alice in the first test.
     */
    private fun loggedIn(uid: String) = login(GMSManager.createGMSInstance(Stub.APP, options, States()), uid)

    /**
     * Compared as a set, so the order in which the server lists members does not matter.
     */
    private fun members(channel: com.rz.gms.channel.GMSChannel) =
        (outcome<List<String>> { channel.getChannelMembers(it) }.get() as List<*>).toSet()

    @Test
    fun membersJoinSendReceiveListLeaveAndRelease() {
        val alice = login(GMSManager.createGMSInstance(RuntimeEnvironment.getApplication(), Stub.APP, options, States()) as GMSClientImpl, "alice")
        val bob = loggedIn("bob")
        val aliceInbox = Inbox()
        val bobInbox = Inbox()
        val a = alice.createChannel("room", aliceInbox)
        val b = bob.createChannel("room", bobInbox)
        try {
            assertEquals(0, outcome<Void> { a.join(it) }.code())
            assertEquals(0, outcome<Void> { b.join(it) }.code())
            assertEquals(0, outcome<Void> { a.sendMessage(GMSMessage("hi"), it) }.code())
            // Delivery is asynchronous, so the test waits instead of asserting right after the
            // send.
            awaitUntil { bobInbox.received.isNotEmpty() }
            assertEquals(listOf("hi" to "alice"), bobInbox.received)
            assertEquals(setOf("alice", "bob"), members(b))
            assertEquals(0, outcome<Void> { b.leave(it) }.code())
            assertEquals(setOf("alice"), members(a))
            a.release()
            awaitUntil { alice.gmsChannelsList.isEmpty() }
            assertTrue(aliceInbox.received.isEmpty())
            // The next line waits until Stub has recorded an upload; the events checked after the
            // finally are read from Stub.
            LoganUtilWrapper.updateImmediate()
            awaitUntil { stub.events("upload").isNotEmpty() }
        } finally {
            // In finally, so it runs even when an assertion above fails.
            releaseLog()
        }
        // Alice never calls leave, only release, so the expected LeaveChannel comes from releasing
        // her joined channel.
        val channelEvents = stub.loggedEvents().filter { it.optString("uid") == "alice" && it.has("channelId") }
        assertEquals(listOf("JoinChannel", "LeaveChannel"), channelEvents.map { it.getString("type") })
        assertEquals(channelEvents[0].getString("channelSessionId"), channelEvents[1].getString("channelSessionId"))
        assertTrue(channelEvents.all { it.getInt("result") == 1 && it.getLong("elapsed") >= 0 })
    }

    @Test
    fun channelRulesHoldThroughTheRealClasses() {
        val client = GMSManager.createGMSInstance(Stub.APP, options, States())
        val channel = client.createChannel("c1", Inbox())
        // Before login there is no socket, and -2 matches what Connect.request answers then.
        assertEquals(-2, outcome<Void> { channel.join(it) }.code())
        login(client, "carol")
        // -3 marks calls on a channel that is not joined, and further down a join past the limit.
        assertEquals(-3, outcome<Void> { channel.leave(it) }.code())
        assertEquals(-3, outcome<Void> { channel.sendMessage(GMSMessage("x"), it) }.code())
        assertEquals(-3, outcome<List<String>> { channel.getChannelMembers(it) }.code())
        // A non-200 ack code such as 400 passes through unchanged as the error code.
        assertEquals(400, outcome<Void> { client.createChannel("", Inbox()).join(it) }.code())
        assertEquals(0, outcome<Void> { channel.join(it) }.code())
        assertEquals(-4, outcome<Void> { channel.join(it) }.code())
        // c1 plus c2..c10 make ten joined channels, MAX_CHANNELS, so the next join gets -3.
        for (i in 2..client.MAX_CHANNELS) {
            assertEquals(0, outcome<Void> { client.createChannel("c$i", Inbox()).join(it) }.code())
        }
        assertEquals(-3, outcome<Void> { client.createChannel("one-more", Inbox()).join(it) }.code())
    }

    @Test
    fun afterADropChannelsCanBeLeftAndAreJoinedAgain() {
        val alice = loggedIn("alice")
        val left = alice.createChannel("left", Inbox())
        val kept = alice.createChannel("kept", Inbox())
        assertEquals(0, outcome<Void> { left.join(it) }.code())
        assertEquals(0, outcome<Void> { kept.join(it) }.code())
        // Stopping Stub drops alice's connection, which sets isLoginDisconnect and starts
        // reconnect attempts.
        stub.stop()
        awaitUntil { alice.userModel.isLoginDisconnect }
        // Leaving while disconnected ends locally with success, without a server request.
        assertEquals(0, outcome<Void> { left.leave(it) }.code())
        stub.start()
        // The reconnect rejoins only channels that are still disconnected: kept, but not left.
        awaitUntil { alice.userModel.isLogin }
        val bob = loggedIn("bob")
        val bobKept = bob.createChannel("kept", Inbox())
        val bobLeft = bob.createChannel("left", Inbox())
        assertEquals(0, outcome<Void> { bobKept.join(it) }.code())
        assertEquals(0, outcome<Void> { bobLeft.join(it) }.code())
        // The rejoin follows the reconnect asynchronously, so membership is polled.
        awaitUntil { members(bobKept) == setOf("alice", "bob") }
        assertEquals(setOf("bob"), members(bobLeft))
    }
}
