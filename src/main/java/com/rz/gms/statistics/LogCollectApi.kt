/*
 * One method per event kind; LogCollectLoganImp writes every kind the same way, as one JSON text.
 */
package com.rz.gms.statistics

/**
 * Receives each statistics event as the map that CollectLogInfoWrapper builds.
 */
interface LogCollectApi {
    fun whenLogin(args: HashMap<Any, Any>)
    fun loginResult(args: HashMap<Any, Any>)
    fun whenLogout(args: HashMap<Any, Any>)
    fun whenJoinChannel(args: HashMap<Any, Any>)
    fun whenLeaveChannel(args: HashMap<Any, Any>)
    fun whenUserAttributes(args: HashMap<Any, Any>)
    fun whenChannelAttributes(args: HashMap<Any, Any>)
    fun whenConnectState(args: HashMap<Any, Any>)
}
