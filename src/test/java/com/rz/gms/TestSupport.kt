/*
 * Shared helpers for the tests: Stub runs the Node server and records its JSON output, Outcome and
 * outcome turn a ResultCallback into a blocking result, States records connection changes with
 * their times, and awaitUntil polls a condition. The stub's events keep accumulating across stop
 * and start, so counts such as handshake(2) continue over a restart.
 */
package com.rz.gms

import com.rz.gms.client.GMSClientListener
import com.rz.gms.logan.LoganUtil
import org.json.JSONObject
import org.junit.Assert.assertTrue
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs the stand-in of stubs/ on the test ports and keeps the JSON lines that it prints.
 */
class Stub(private val settings: Map<String, String> = emptyMap()) {
    /**
     * Created once per Stub and kept across restarts, so uploaded files from before a restart can
     * still be read.
     */
    val uploadDir: File = Files.createTempDirectory("uploads").toFile()
    /**
     * Copy-on-write because the reader thread adds lines while the test thread filters them.
     */
    val lines = CopyOnWriteArrayList<JSONObject>()
    private var process: Process? = null

    fun start() = apply {
        val builder = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
        // settings is added last, so its entries replace the defaults with the same key.
        builder.environment() += mapOf(
            "PORT" to "17301", "TAVERN_PORTS" to "17302,17303,17304", "APPS" to APP, "UPLOAD_DIR" to uploadDir.path
        ) + settings
        val process = builder.start().also { process = it }
        val listening = CountDownLatch(1)
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine { line ->
                runCatching { JSONObject(line) }.onSuccess {
                    lines += it
                    if (it.optString("event") == "listening") listening.countDown()
                }
            }
        }
        assertTrue("the stub did not start", listening.await(10, TimeUnit.SECONDS))
    }

    fun stop() {
        // waitFor makes sure the ports are free before a later start() binds them again; both
        // calls are skipped while no process has been started.
        process?.destroy()
        process?.waitFor()
    }

    fun events(name: String) = lines.filter { it.optString("event") == name }

    /** The count-th handshake that the stub saw, once its line has been read. */
    fun handshake(count: Int): JSONObject {
        awaitUntil { events("handshake").size >= count }
        return events("handshake")[count - 1]
    }

    /** The lines of every upload received, in order. */
    fun uploaded() = events("upload").flatMap { File(it.getString("file")).readLines() }

    companion object {
        const val APP = "test-app"
        const val API = "http://127.0.0.1:17301"
    }
}

/**
 * A callback to wait on: the value on success, the ErrorInfo on failure.
 */
class Outcome<T> : ResultCallback<T> {
    /**
     * Whichever callback comes first completes the future; a later completion has no effect on it.
     */
    private val result = CompletableFuture<Any?>()
    override fun onInProgress() {}
    override fun onSuccess(responseInfo: T?) {
        result.complete(responseInfo)
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        result.complete(errorInfo)
    }

    /**
     * Throws TimeoutException if neither callback has come within 20 s.
     */
    fun get(): Any? = result.get(20, TimeUnit.SECONDS)

    /** 0 on success, else the error code. */
    fun code() = (get() as? ErrorInfo)?.errorCode ?: 0
}

/**
 * The call only starts the request, so the returned Outcome still has to be waited on through
 * get() or code().
 */
fun <T> outcome(call: (Outcome<T>) -> Unit) = Outcome<T>().also(call)

/**
 * The connection states a client reported, with when each came.
 */
class States : GMSClientListener {
    val seen = CopyOnWriteArrayList<Pair<Int, Int>>()
    val times = CopyOnWriteArrayList<Long>()
    override fun onConnectionStateChanged(state: Int, reason: Int) {
        // The time is added before the pair, so times[i] belongs to seen[i]; both lists are
        // copy-on-write because the SDK reports changes from its own threads.
        times += System.currentTimeMillis()
        seen += state to reason
    }
}

/**
 * The events of the statistics log that reached the stub, as the maps that the collector wrote.
 */
fun Stub.loggedEvents() = uploaded().map { JSONObject(JSONObject(it).getString("content")) }

/**
 * Releases the statistics log and waits until its pipeline has stopped, so that no upload of it
 * runs into the next test.
 */
fun releaseLog() {
    LoganUtil.getInstance().release()
    // The pipeline has stopped once no live thread named "statisticsLog" remains.
    awaitUntil { Thread.getAllStackTraces().keys.none { it.name == "statisticsLog" && it.isAlive } }
}

/**
 * Polls every 50 ms. The condition is tested before the deadline, so one that becomes true at the
 * last check still passes, and otherwise the test fails with "timed out".
 */
fun awaitUntil(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}
