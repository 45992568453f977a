/*
 * Checks the statistics log from the write to the stub: every CollectLogInfoWrapper call becomes
 * one event, events are uploaded once, a failed upload is sent again later, and release empties
 * the files and ignores later writes. Logging is started either through
 * GMSManager.createGMSInstance with a logServer or directly through LoganUtilWrapper.init. Uploads
 * are read back with loggedEvents, and each test ends by releasing the log and waiting for its
 * thread before stopping the stub.
 */
package com.rz.gms

import com.rz.gms.bean.LoginParams
import com.rz.gms.connect.Connect
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.Options
import com.rz.gms.logan.LoganUtil
import com.rz.gms.logan.sdk.DBLogConfig
import com.rz.gms.statistics.CollectLogInfoWrapper
import com.rz.gms.statistics.LogCollectLoganImp
import com.rz.gms.statistics.LoganUtilWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatisticsLogTest {
    private val stub = Stub()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        stub.start()
    }

    @After
    fun stop() {
        // Releases first, while the stub still runs, so an upload started by the release is not
        // cut off.
        releaseLog()
        stub.stop()
    }

    @Test
    fun everyEventLandsAsOneLineAndIsUploadedOnce() {
        GMSManager.createGMSInstance(context, Stub.APP, Options(EnvConfig(logServer = Stub.API)), States())
        val wrapper = CollectLogInfoWrapper()
        wrapper.setCommonLog("uid", "u1")
        // Only this call gets the token, and it shows up in the event's loginParams.
        wrapper.startLoginLogWrap(LoginParams(Stub.APP, "u1", "t1", 1L))
        wrapper.loginResultLogWrap(1, 0, 5)
        wrapper.joinChannelLogWrap("c1", 1, 0, 3)
        wrapper.leaveChannelLogWrap("c1", 1, 0, 4)
        wrapper.userAttributesLogWrap("set", "setUserAttributes", 1, 0)
        wrapper.channelAttributesLogWrap("get", "getChannelAttributes", 0, 7)
        wrapper.connectStateLogWrap(Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
        wrapper.logoutLogWrap(1, 0, 2)
        LoganUtilWrapper.updateImmediate()
        awaitUntil { stub.events("upload").size == 1 }
        val events = stub.loggedEvents()
        assertEquals(
            listOf("StartLogin", "LoginResult", "JoinChannel", "LeaveChannel", "UserAttributes",
                "ChannelAttributes", "ConnectState", "Logout"),
            events.map { it.getString("type") })
        assertTrue(events.all { it.getString("uid") == "u1" })
        assertEquals("t1", events[0].getJSONObject("loginParams").getString("token"))
        // Join and leave of the same channel carry one channelSessionId, which links the pair.
        assertEquals(events[2].getString("channelSessionId"), events[3].getString("channelSessionId"))
        // The state and reason passed to connectStateLogWrap above are stored as the numbers 4 and
        // 5.
        assertEquals(listOf(4, 5), listOf(events[6].getInt("state"), events[6].getInt("reason")))
        assertEquals("getChannelAttributes", events[5].getString("interface"))

        wrapper.joinChannelLogWrap("c2", 0, -3, 1)
        LoganUtilWrapper.writeDelay(100)
        awaitUntil { stub.events("upload").size == 2 }
        // A second upload holding only the new event shows the first eight were not sent again.
        assertEquals(listOf("JoinChannel"), stub.loggedEvents().drop(8).map { it.getString("type") })
    }

    @Test
    fun periodicUploadsSendACopyThatFailedOnceTheCollectorIsBack() {
        // A 1000 ms interval makes uploads run on their own, without updateImmediate.
        LoganUtilWrapper.init(context, LogCollectLoganImp(),
            DBLogConfig.Builder().setUploadInterval(1000).setLogServerUrl(Stub.API).build())
        CollectLogInfoWrapper().logoutLogWrap(1, 0, 1)
        awaitUntil(5) { stub.events("upload").size == 1 }
        stub.stop()
        CollectLogInfoWrapper().logoutLogWrap(1, 0, 2)
        // Long enough for at least one periodic upload to run, and fail, while the stub is down.
        Thread.sleep(1500)
        stub.start()
        CollectLogInfoWrapper().logoutLogWrap(1, 0, 3)
        awaitUntil(5) { stub.events("upload").size == 3 }
        // Sorted because the resent copy can arrive after the newer event; exactly [1, 2, 3] means
        // each event was uploaded once.
        assertEquals(listOf(1, 2, 3), stub.loggedEvents().map { it.getInt("elapsed") }.sorted())
    }

    @Test
    fun releaseUploadsWhatIsLeftAndDropsLaterWrites() {
        GMSManager.createGMSInstance(context, Stub.APP, Options(EnvConfig(logServer = Stub.API)), States())
        val logDir = File(LoganUtilWrapper.getLogDir()!!)
        // The log files go under the app's external files directory, in "logan".
        assertEquals(context.getExternalFilesDir("logan"), logDir)
        CollectLogInfoWrapper().logoutLogWrap(1, 0, 1)
        LoganUtil.getInstance().release()
        awaitUntil { stub.events("upload").size == 1 }
        CollectLogInfoWrapper().logoutLogWrap(1, 0, 2)
        // Gives a write after release time to show up; only the first event may reach the stub.
        Thread.sleep(300)
        assertEquals(listOf(1), stub.loggedEvents().map { it.getInt("elapsed") })
        // Release leaves every log file empty.
        assertTrue(logDir.listFiles()!!.all { it.length() == 0L })
    }
}
