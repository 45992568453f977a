/*
 * Gets the channel messages that Connect routes by channelId to GMSChannelImpl.receiveMessage.
 */
package com.rz.gms.channel

import com.rz.gms.connect.bean.GMSMessage

interface GMSChannelListener {
    fun onMessageReceived(message: GMSMessage, fromUid: String)
}
