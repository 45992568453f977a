/*
 * Runs the library as an app would, one step after another, against a server given by system
 * properties, printing every callback instead of asserting anything. step waits up to 15 s for
 * each answer and goes on regardless, so a failing step never stops the run. The order is login,
 * create and join a channel, send a message, list the members, leave, release the channel, log
 * out, then force a log upload.
 */
package com.rz.gms.example

import com.rz.gms.ErrorInfo
import com.rz.gms.GMSManager
import com.rz.gms.ResultCallback
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.client.GMSClientListener
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.statistics.LoganUtilWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The library used the way an app uses it, hosted by Robolectric for its Context. Started by
 * stubs/example.sh; -Dexample.args="appId uid token channel message" and -Dexample.server=URL
 * (config API and log server) change what it uses.
 */
@RunWith(RobolectricTestRunner::class)
class GmsExample {
    private fun <T> step(name: String, call: (ResultCallback<T>) -> Unit) {
        val done = CountDownLatch(1)
        call(object : ResultCallback<T> {
            override fun onInProgress() = println("$name: in progress")

            override fun onSuccess(responseInfo: T?) {
                println("$name: success ${responseInfo ?: ""}")
                done.countDown()
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                println("$name: failure ${errorInfo?.errorCode} ${errorInfo?.errorReason}")
                done.countDown()
            }
        })
        // Prints "no answer" on timeout and returns, so the next step still runs.
        if (!done.await(15, TimeUnit.SECONDS)) println("$name: no answer")
    }

    @Test
    fun run() {
        // The split has a limit of 5, so the message keeps any spaces; the filter turns an empty
        // property into an empty list.
        val given = System.getProperty("example.args", "").trim().split(Regex(" +"), 5).filter { it.isNotEmpty() }
        // Defaults fill the missing trailing values: with two given, drop(2) leaves "lobby" and
        // "hello" for the channel and message.
        val (appId, uid, token, channelId, text) = given + listOf("demo-app", "alice", "alice-token", "lobby", "hello").drop(given.size)
        val server = System.getProperty("example.server", "http://127.0.0.1:7301")
        // One URL serves as both the config API and the log server.
        val client = GMSManager.createGMSInstance(RuntimeEnvironment.getApplication(), appId, Options(EnvConfig(server, server)),
            object : GMSClientListener {
                override fun onConnectionStateChanged(state: Int, reason: Int) = println("connection state $state, reason $reason")
            })
        step<Void>("login") { client.login(uid, token, it) }
        val channel = client.createChannel(channelId, object : GMSChannelListener {
            override fun onMessageReceived(message: GMSMessage, fromUid: String) = println("message from $fromUid: ${message.text}")
        })
        step<Void>("join $channelId") { channel.join(it) }
        step<Void>("sendMessage \"$text\"") { channel.sendMessage(GMSMessage(text), it) }
        step<List<String>>("getChannelMembers") { channel.getChannelMembers(it) }
        step<Void>("leave") { channel.leave(it) }
        // release takes no callback, so the line after it reports completion directly.
        channel.release()
        println("release: done")
        step<Void>("logout") { client.logout(it) }
        LoganUtilWrapper.updateImmediate()
        println("log upload asked for; the log lives in ${LoganUtilWrapper.getLogDir()}")
        // Gives the forced upload time to run before the test, and with it the JVM, ends.
        Thread.sleep(1500)
    }
}
