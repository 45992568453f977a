/*
 * GMSClientImpl implements this and hands itself to Connect and to each GMSChannelImpl.
 */
package com.rz.gms.client.impl

import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.impl.GMSChannelImpl

/**
 * What the channels of a client read of it.
 */
interface GMSClientImplLoginState {
    val gmsChannelsList: MutableList<GMSChannelImpl?>
    val MAX_CHANNELS: Int

    fun removeChannel(channel: GMSChannel)
}
