/*
 * login stores the params and callback, then connects; from there the socket's events drive
 * everything else. A connect lands in onConnected, failures in onConnectFailed, and a drop in
 * onDisconnected, which starts reconnect; each failed reconnect attempt comes back through
 * onConnectFailed and queues the next. Methods touching loginCallback, retryTimes or the UserModel
 * flags synchronize on this object. loginCallback is cleared on first use, so each login gets one
 * outcome.
 */
package com.rz.gms.connect

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.bean.LoginParams
import com.rz.gms.client.GMSClientListener
import com.rz.gms.client.impl.GMSClientImplLoginState
import com.rz.gms.logan.sdk.InvokingPipeline
import com.rz.gms.statistics.CollectLogInfoWrapper
import io.socket.client.Ack
import io.socket.client.Socket
import org.json.JSONObject

/**
 * The connection to the tavern server, driven through DbSocketFactory. It reports every state
 * change to the client listener and to the statistics log, keeps UserModel's flags, reconnects
 * after a drop of a logged-in connection, and carries the channel events and their acks.
 */
class Connect(
    private val listener: GMSClientListener?,
    private val logInfoWrapper: CollectLogInfoWrapper,
    private val userModel: UserModel,
    private val loginState: GMSClientImplLoginState
) {
    companion object {
        const val CONNECTION_STATE_DISCONNECTED = 1
        const val CONNECTION_STATE_CONNECTING = 2
        const val CONNECTION_STATE_CONNECTED = 3
        const val CONNECTION_STATE_RECONNECTING = 4

        const val CONNECTION_CHANGE_REASON_LOGINING = 1
        const val CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2
        const val CONNECTION_CHANGE_REASON_LOGIN_FAILURE = 3
        const val CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT = 4
        const val CONNECTION_CHANGE_REASON_INTERRUPTED = 5
        const val CONNECTION_CHANGE_REASON_LOGOUT = 6
        const val CONNECTION_CHANGE_REASON_REMOTE_LOGIN = 8
        const val CONNECTION_CHANGE_REASON_TOKEN = 10
        const val CONNECTION_CHANGE_REASON_RECONECT_LOGINING = 11
    }

    private val factory = DbSocketFactory()
    private val reconnectPipeline = InvokingPipeline("reconnect")
    private var socket: Socket? = null
    private var loginParams: LoginParams? = null
    private var loginCallback: ResultCallback<Void>? = null
    /**
     * Counts attempts since the last connect. onConnected resets it to 0 and reconnect raises it
     * before use, so the first retry after a drop is attempt 1.
     */
    private var retryTimes = 0

    fun changeState(state: Int, reason: Int) {
        listener?.onConnectionStateChanged(state, reason)
        logInfoWrapper.connectStateLogWrap(state, reason)
    }

    /**
     * Connects to the next tavern server of the config; the outcome goes to callback, with the
     * reason as the error code.
     */
    @Synchronized
    fun login(params: LoginParams, callback: ResultCallback<Void>) {
        loginParams = params
        loginCallback = callback
        // The factory can hand back the same Socket. Handlers are added only for a new instance,
        // so repeated logins don't register them twice.
        val socket = factory.getSocketInstance()
        // updateUrl and prepareConnect run before connect() so that this attempt uses what they
        // set.
        factory.updateUrl()
        factory.prepareConnect(params)
        if (this.socket !== socket) {
            this.socket = socket
            listen(socket)
        }
        socket.connect()
    }

    private fun listen(socket: Socket) {
        socket.on(Socket.EVENT_CONNECT) { onConnected() }
        // A connect timeout comes as a connect error whose cause says "timeout".
        socket.on(Socket.EVENT_CONNECT_ERROR) {
            val cause = it.firstOrNull()
            onConnectFailed(
                if ((cause as? Exception)?.message == "timeout") CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT
                else CONNECTION_CHANGE_REASON_LOGIN_FAILURE, "$cause"
            )
        }
        // The server refuses a handshake with an error packet, such as "token error".
        socket.on(Socket.EVENT_ERROR) {
            // A missing argument becomes the text null, which contains no token and so gives
            // LOGIN_FAILURE.
            val cause = "${it.firstOrNull()}"
            onConnectFailed(
                if (cause.contains("token")) CONNECTION_CHANGE_REASON_TOKEN
                else CONNECTION_CHANGE_REASON_LOGIN_FAILURE, cause
            )
        }
        socket.on(Socket.EVENT_DISCONNECT) { onDisconnected() }
        socket.on("channelMessage") {
            val message = it[0] as JSONObject
            val channelId = message.optString("channelId")
            // Every listed channel with the message's channelId gets the message, so two channels
            // of one client with the same id both receive it.
            loginState.gmsChannelsList.filter { channel -> channel?.id == channelId }.forEach { channel ->
                channel?.receiveMessage(message.optString("text"), message.optString("fromUid"))
            }
        }
    }

    @Synchronized
    private fun onConnected() {
        retryTimes = 0
        userModel.isLogin = true
        // Read before clearing: it tells a reconnect from a first login, and only a reconnect
        // rejoins channels.
        val reconnected = userModel.isLoginDisconnect
        userModel.isLoginDisconnect = false
        changeState(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
        // After a reconnect loginCallback is already null, so the caller of login hears of it
        // once.
        loginCallback?.onSuccess(null)
        loginCallback = null
        if (reconnected) {
            loginState.gmsChannelsList.forEach { it?.onReconnected() }
        }
    }

    @Synchronized
    private fun onConnectFailed(reason: Int, message: String) {
        // A pending callback means this attempt was a login: the factory is released and the
        // reason becomes the code, so a timeout error gives 4. Otherwise a failed reconnect
        // attempt queues the next one.
        val callback = loginCallback
        if (callback != null) {
            loginCallback = null
            factory.release()
            changeState(CONNECTION_STATE_DISCONNECTED, reason)
            callback.onFailure(ErrorInfo(reason, message))
        } else if (userModel.isLoginDisconnect) {
            reconnect()
        }
    }

    @Synchronized
    private fun onDisconnected() {
        // A logout or a refused login clears isLogin before the socket closes.
        if (!userModel.isLogin) return
        userModel.isLogin = false
        userModel.isLoginDisconnect = true
        // Channels are marked before RECONNECTING is reported, so a listener reacting to that
        // state sees them already disconnected.
        loginState.gmsChannelsList.forEach { it?.onConnectionDropped() }
        changeState(CONNECTION_STATE_RECONNECTING, CONNECTION_CHANGE_REASON_INTERRUPTED)
        reconnect()
    }

    /**
     * The next attempt waits the delay that DbSocketFactory sets for it, then goes to the next
     * server with a fresh query.
     */
    private fun reconnect() {
        // Without a socket, no login was ever started, so there is nothing to retry.
        val socket = socket ?: return
        factory.setReconnectDelayTimeByTimes(++retryTimes)
        reconnectPipeline.queueEvent({
            synchronized(this) {
                // Checked again after the delay: a logout or a connect in the meantime clears the
                // flag, and the attempt is dropped.
                if (userModel.isLoginDisconnect) {
                    factory.changeUrlAuto()
                    changeState(CONNECTION_STATE_RECONNECTING, CONNECTION_CHANGE_REASON_RECONECT_LOGINING)
                    factory.reconnectAndUpdateQuery(loginParams)
                }
            }
        }, socket.io().reconnectionDelay())
    }

    @Synchronized
    fun logout() {
        userModel.isLogin = false
        // Clearing isLoginDisconnect also turns any reconnect still queued in the pipeline into a
        // no-op, and a pending login gets no outcome.
        userModel.isLoginDisconnect = false
        loginCallback = null
        factory.release()
        loginState.gmsChannelsList.forEach { it?.onLogout() }
        changeState(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGE_REASON_LOGOUT)
    }

    /**
     * Emits event with payload; its ack {code, msg, data} goes to onAck, 200 meaning success.
     */
    fun request(event: String, payload: JSONObject, onAck: (code: Int, msg: String, data: Any?) -> Unit) {
        // Without a socket, onAck runs at once on the calling thread with -2.
        val socket = socket ?: return onAck(-2, "not connected", null)
        socket.emit(event, arrayOf<Any>(payload), Ack {
            val ack = it.firstOrNull() as? JSONObject
            // A missing or non-object ack gives -1 and "no answer"; an ack without a code field
            // also gives -1.
            onAck(ack?.optInt("code", -1) ?: -1, ack?.optString("msg") ?: "no answer", ack?.opt("data"))
        })
    }
}
