/*
 * The app-facing client. Channels made by createChannel share the client's one connection, so
 * login must succeed before they can join.
 */
package com.rz.gms.client

import com.rz.gms.ResultCallback
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener

interface GMSClient {
    fun login(uid: String, token: String, callback: ResultCallback<Void>)

    fun logout(callback: ResultCallback<Void>)

    fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel
}
