/*
 * text travels as the text field of sendChannelMessage and of channelMessage.
 */
package com.rz.gms.connect.bean

data class GMSMessage(val text: String)
