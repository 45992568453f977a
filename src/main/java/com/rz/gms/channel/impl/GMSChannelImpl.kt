/*
 * Maps each channel operation to one socket event over the client's shared Connect, always
 * carrying channelId, and turns the ack into the caller's outcome. Connect also drives this
 * object: a drop marks a joined channel disconnected, a reconnect rejoins it, and a logout makes
 * it idle. Incoming channelMessage packets arrive through receiveMessage.
 */
package com.rz.gms.channel.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.client.impl.GMSClientImplLoginState
import com.rz.gms.connect.Connect
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.statistics.proxy.ResultCallBackImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * A channel on the tavern server, reached through the client's Connect.
 */
class GMSChannelImpl(
    channelId: String,
    listener: GMSChannelListener,
    loginClient: GMSClientImplLoginState,
    userModelInfo: UserModel,
    private val connect: Connect
) : GMSChannel(channelId, listener, loginClient, userModelInfo) {
    override val id: String
        get() = channelId

    /**
     * The onSuccess lambda runs only for ack code 200, so any state change inside it happens only
     * then. A join answered with 400 fails with code 400, and the state stays as it was.
     */
    private fun <T> request(event: String, resultCallback: ResultCallback<T>, text: String? = null, onSuccess: (Any?) -> T?) {
        val payload = JSONObject().put("channelId", channelId)
        text?.let { payload.put("text", it) }
        connect.request(event, payload) { code, msg, data ->
            if (code == 200) resultCallback.onSuccess(onSuccess(data)) else resultCallback.onFailure(ErrorInfo(code, msg))
        }
    }

    override fun joinImpl(resultCallback: ResultCallback<Void>) =
        request(JOIN, resultCallback) { setChannelState(STATE_JOINED); null }

    override fun leaveImpl(resultCallback: ResultCallback<Void>) {
        // The server drops the members of a lost connection, so a disconnected channel is left here.
        if (getChannelState() == STATE_DISCONNECTED) {
            setChannelState(STATE_IDEL)
            resultCallback.onSuccess(null)
        } else {
            request(LEAVE, resultCallback) { setChannelState(STATE_IDEL); null }
        }
    }

    override fun sendMessageImpl(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>) =
        request(SEND, resultCallback, gmsMessage.text) { null }

    /**
     * The ack data is expected as a JSONArray of uids and is copied in order; for example
     * ["alice","bob"] gives a two-element list.
     */
    override fun getChannelMembersImpl(resultCallback: ResultCallback<List<String>>) =
        request(MEMBERS, resultCallback) { data -> (data as JSONArray).let { ids -> List(ids.length()) { ids.getString(it) } } }

    override fun releaseImpl() {
        // With the listener cleared, receiveMessage drops any later message for this channel.
        listener = null
    }

    fun receiveMessage(text: String, fromUid: String) {
        listener?.onMessageReceived(GMSMessage(text), fromUid)
    }

    fun onConnectionDropped() {
        // Only joined channels are marked, so onReconnected rejoins exactly those; an idle or left
        // channel stays idle.
        if (getChannelState() == STATE_JOINED) setChannelState(STATE_DISCONNECTED)
    }

    fun onReconnected() {
        // ResultCallBackImpl(null) discards the rejoin's outcome, success or failure alike.
        if (getChannelState() == STATE_DISCONNECTED) join(ResultCallBackImpl(null))
    }

    fun onLogout() {
        setChannelState(STATE_IDEL)
    }

    private companion object {
        const val JOIN = "joinChannel"
        const val LEAVE = "leaveChannel"
        const val SEND = "sendChannelMessage"
        const val MEMBERS = "getChannelMembers"
    }
}
