/*
 * Checks ConfigReader against the stub: a successful read stores the served tavern list in the
 * shared ConstantConfigure.configBean, and failed reads return -1 or -2 and leave that bean as it
 * was. The tests also cover two reads started on one reader before either has an answer, which
 * must not throw on OkHttp's threads, and how serverUrl is built from the given or default API
 * server.
 */
package com.rz.gms

import com.rz.gms.connect.config.ConfigReader
import com.rz.gms.connect.config.ConstantConfigure
import com.rz.gms.utils.OkhttpUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ConfigReaderTest {
    /**
     * Returns the Outcome at once; call code() on it to block until the reader answers.
     */
    private fun read(appId: String, apiServer: String) =
        outcome<Void> { ConfigReader(ContextlessGMSSdkContext(), appId, apiServer).readConfigInfo(it) }

    @Test
    fun readsTheServedConfigAndKeepsItWhenAReadFails() {
        val stub = Stub().start()
        try {
            assertEquals(0, read(Stub.APP, Stub.API).code())
            // The stub prints the tavern list it serves in its "listening" line, so the test
            // compares against that.
            val listed = stub.events("listening").single().getJSONArray("taverns")
            val config = ConstantConfigure.configBean
            assertEquals(List(listed.length()) { listed.getString(it) }, config.data.tavernServers)
            assertEquals(-1, read("unknown-app", Stub.API).code())
            // 17309 has no server, so this exercises the failure with no HTTP answer at all.
            assertEquals(-2, read(Stub.APP, "http://127.0.0.1:17309").code())
            // Same instance, not just equal contents: failed reads must not replace the stored
            // config.
            assertSame(config, ConstantConfigure.configBean)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aSecondReadBeforeTheFirstAnswerDoesNotCrashTheNetworkThread() {
        val stub = Stub().start()
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions on any thread, OkHttp's included, are collected here instead of
        // going unseen; the previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val reader = ConfigReader(ContextlessGMSSdkContext(), Stub.APP, Stub.API)
            val second = Outcome<Void>()
            reader.readConfigInfo(Outcome<Void>())
            reader.readConfigInfo(second)
            assertEquals(0, second.code())
            // Waits until both calls have finished, then gives late callbacks another 500 ms to
            // throw before checking.
            awaitUntil { OkhttpUtils.getInstance().okHttpClient.dispatcher().runningCallsCount() == 0 }
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            stub.stop()
        }
    }

    @Test
    fun serverUrlTakesTheConfigUrlElseTheDefault() {
        val reader = ConfigReader(ContextlessGMSSdkContext(), "a1", "http://host:1")
        // apiServer stays empty until serverUrl is first read, and that read fills it in.
        assertEquals("", reader.apiServer)
        assertEquals("http://host:1/config/api/v1/gms-server?appId=a1", reader.serverUrl)
        assertEquals("http://host:1", reader.apiServer)
        val byDefault = ConfigReader(ContextlessGMSSdkContext(), "a1", null)
        assertEquals("https://api.sample-service.example/config/api/v1/gms-server?appId=a1", byDefault.serverUrl)
    }
}
