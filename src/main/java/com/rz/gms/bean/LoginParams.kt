/*
 * timeStamp is the login's start time in milliseconds, taken from System.currentTimeMillis().
 */
package com.rz.gms.bean

data class LoginParams(val appid: String, val uid: String, val token: String, val timeStamp: Long)
