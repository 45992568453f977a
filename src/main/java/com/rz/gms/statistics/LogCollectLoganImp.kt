/*
 * All eight event kinds share one path, so their records differ only in the map's contents.
 */
package com.rz.gms.statistics

import com.google.gson.Gson

/**
 * Writes every event as one JSON text into the statistics log.
 */
class LogCollectLoganImp : LogCollectApi {
    /**
     * One Gson serves all events; Gson instances are thread-safe.
     */
    private val gson = Gson()

    /**
     * For example, a map with type JoinChannel and result 1 becomes
     * {"type":"JoinChannel","result":1}, with keys in the map's iteration order.
     */
    private fun write(args: HashMap<Any, Any>) = LoganUtilWrapper.writeLog(gson.toJson(args))

    override fun whenLogin(args: HashMap<Any, Any>) = write(args)
    override fun loginResult(args: HashMap<Any, Any>) = write(args)
    override fun whenLogout(args: HashMap<Any, Any>) = write(args)
    override fun whenJoinChannel(args: HashMap<Any, Any>) = write(args)
    override fun whenLeaveChannel(args: HashMap<Any, Any>) = write(args)
    override fun whenUserAttributes(args: HashMap<Any, Any>) = write(args)
    override fun whenChannelAttributes(args: HashMap<Any, Any>) = write(args)
    override fun whenConnectState(args: HashMap<Any, Any>) = write(args)
}
