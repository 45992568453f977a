/*
 * Builds key-value event maps for login, logout, channel join and leave, user and channel
 * attribute operations, and connection-state changes, then hands each map to
 * LoganUtilWrapper.logCollectApi. When that api is null, no map is built and nothing is sent. Each
 * map gets its type key and event-specific fields first, then commonArgs is merged last, so a
 * common entry with the same key overwrites an event field. A join creates a random session id per
 * channel and keeps it in channelSessionIdMap until the matching leave, so both events carry the
 * same id. The public timing fields getServers and connectServerStartStamp are read only when the
 * login result is logged.
 */
package com.rz.gms.statistics

import com.rz.gms.bean.LoginParams
import com.rz.gms.connect.Connect
import com.rz.gms.statistics.LogTypeConstant.LogEnum
import com.rz.gms.statistics.LogTypeConstant.LogKey
import com.rz.gms.statistics.LogTypeConstant.LogType
import java.util.UUID

class CollectLogInfoWrapper {
    /**
     * Shared fields copied into every event by putAll after the event's own fields. An entry stays
     * until clearCommonLog or a later setCommonLog with the same key replaces it.
     */
    private val commonArgs = HashMap<Any,Any>()
    //每个Channel对应一个ChannelSessionId
    private val channelSessionIdMap = HashMap<String,String>()

    /**
     * Sent unchanged as elapsedInfo.getServers; -1 is the default when it is never assigned.
     */
    var getServers:Long = -1L
    /**
     * Millisecond start time of connectServer; only values above zero are used to derive a
     * duration.
     */
    var connectServerStartStamp:Long = -1L

    fun setCommonLog(key: String,value:String){
        commonArgs[key] = value
    }

    fun clearCommonLog(){
        commonArgs.clear()
    }

    fun startLoginLogWrap(loginParams: LoginParams){
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.StartLogin
            args[LogKey.key_loginParams] = loginParams
            //公共参数
            args.putAll(commonArgs)
            it.whenLogin(args)
        }
    }

    //result,成功或者失败
    //errorCode,错误码
    //totalElapsed，耗时。1.getServers 2.connectServer。发起登录开始到两个完成
    //登录耗时信息 可选 所以表示 -1
    fun loginResultLogWrap(result:Int,errorCode:Int,totalElapsed:Long){
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.LoginResult
            args[LogKey.key_result] = result
            args[LogKey.key_errorCode] = errorCode
            args[LogKey.key_totalElapsed] = totalElapsed

            val currentTimeStamp = System.currentTimeMillis()
            // Duration is computed only for a successful result (LogEnum.result_success is 1) with
            // a positive start stamp. For example, start 1000 and now 1350 give 350. A failed
            // result or an unset stamp (-1) gives -1.
            val connectServer = if (result == LogEnum.result_success && connectServerStartStamp > 0){
                 currentTimeStamp - connectServerStartStamp
            }else -1L


            // Nested map: both login phase timings travel under one elapsedInfo key rather than at
            // the top level.
            val elapsedInfo = HashMap<Any,Any>()
            elapsedInfo[LogKey.key_getServers] = getServers
            elapsedInfo[LogKey.key_connectServer] = connectServer

            args[LogKey.key_elapsedInfo] = elapsedInfo

            //公共参数
            args.putAll(commonArgs)
            it.loginResult(args)
        }
    }

    fun logoutLogWrap(result:Int,errorCode:Int,elapsed:Long){
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.Logout
            args[LogKey.key_result] = result
            args[LogKey.key_errorCode] = errorCode
            args[LogKey.key_elapsed] = elapsed

            //公共参数
            args.putAll(commonArgs)
            it.whenLogout(args)
        }
        // Runs even when logCollectApi is null. The clientSessionId entry is set to an empty
        // string, not removed, so later events still include the key with "" until a new value is
        // set.
        setCommonLog(LogKey.key_clientSessionId,"")
    }

    fun joinChannelLogWrap(channelId:String,result:Int,errorCode:Int,elapsed:Long){
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.JoinChannel
            args[LogKey.key_channelId] = channelId
            args[LogKey.key_result] = result
            args[LogKey.key_errorCode] = errorCode
            args[LogKey.key_elapsed] = elapsed

            //生成ChannelSessionId
            val channelSessionId = createSessionId()
            channelSessionIdMap[channelId] = channelSessionId

            args[LogKey.key_channelSessionId] = channelSessionId

            //公共参数
            args.putAll(commonArgs)
            it.whenJoinChannel(args)
        }
    }

    fun leaveChannelLogWrap(channelId: String,result: Int,errorCode: Int,elapsed: Long){
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.LeaveChannel
            args[LogKey.key_channelId] = channelId
            args[LogKey.key_result] = result
            args[LogKey.key_errorCode] = errorCode
            args[LogKey.key_elapsed] = elapsed

            // remove makes each id usable by one leave only. A leave with no recorded join, or
            // whose join happened while logCollectApi was null, sends an empty string.
            args[LogKey.key_channelSessionId] = channelSessionIdMap.remove(channelId) ?: ""
            //公共参数
            args.putAll(commonArgs)
            it.whenLeaveChannel(args)
        }
    }

    fun userAttributesLogWrap(action:String,interfaceName:String,result:Int,errorCode:Int){
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.UserAttributes

            args[LogKey.key_action] = action
            args[LogKey.key_interfaceName] = interfaceName
            args[LogKey.key_result] = result
            args[LogKey.key_errorCode] = errorCode

            //公共参数
            args.putAll(commonArgs)
            it.whenUserAttributes(args)
        }
    }

    fun channelAttributesLogWrap(action:String,interfaceName:String,result:Int,errorCode:Int){
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.ChannelAttributes

            args[LogKey.key_action] = action
            args[LogKey.key_interfaceName] = interfaceName
            args[LogKey.key_result] = result
            args[LogKey.key_errorCode] = errorCode

            //公共参数
            args.putAll(commonArgs)
            it.whenChannelAttributes(args)
        }
    }

    fun connectStateLogWrap(state:Int,reason:Int){
        // Translates Connect state constants into ConnectCode values. Any other state is logged as
        // -1 rather than rejected.
        val realState = when(state){
            Connect.CONNECTION_STATE_CONNECTED -> {
                ConnectCode.Connected.code
            }
            Connect.CONNECTION_STATE_CONNECTING -> {
                ConnectCode.Connecting.code
            }
            Connect.CONNECTION_STATE_DISCONNECTED -> {
                ConnectCode.Disconnected.code
            }
            Connect.CONNECTION_STATE_RECONNECTING -> {
                ConnectCode.Reconnecting.code
            }
            else ->{
                -1
            }
        }
        // Both the first-login and reconnect-login reasons collapse to ConnectReason.Login (1), so
        // they cannot be told apart in the log. Unmatched reasons become -1.
        val realReason = when(reason){
            Connect.CONNECTION_CHANGE_REASON_LOGINING -> {
                ConnectReason.Login.code
            }
            Connect.CONNECTION_CHANGE_REASON_RECONECT_LOGINING -> {
                ConnectReason.Login.code
            }
            Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS -> {
                ConnectReason.LoginSuccess.code
            }
            Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE -> {
                ConnectReason.LoginFailure.code
            }
            Connect.CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT -> {
                ConnectReason.LoginTimeout.code
            }
            Connect.CONNECTION_CHANGE_REASON_INTERRUPTED -> {
                ConnectReason.Interrupted.code
            }
            Connect.CONNECTION_CHANGE_REASON_LOGOUT -> {
                ConnectReason.Logout.code
            }
            Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN -> {
                ConnectReason.RemoteLogin.code
            }
            Connect.CONNECTION_CHANGE_REASON_TOKEN -> {
                ConnectReason.TokenError.code
            }
            else -> {
                -1
            }
        }
        // The mapping above is always computed, but the map is built and sent only when a
        // collector is registered.
        LoganUtilWrapper.logCollectApi?.let {
            val args = HashMap<Any,Any>()
            args[LogKey.key_type] = LogType.ConnectState
            args[LogKey.key_state] = realState
            args[LogKey.key_reason] = realReason

            // Common fields are merged after state and reason, so they override those keys if they
            // share a name.
            args.putAll(commonArgs)
            it.whenConnectState(args)
        }
    }


    /**
     * These numeric codes, not the Connect constants, are what appear in the state field of
     * ConnectState events.
     */
    enum class ConnectCode(val code:Int) {
        Disconnected(1),
        Connecting(2),
        Connected(3),
        Reconnecting(4)
    }

    enum class ConnectReason(val code:Int) {
        //开始登录
        Login(1),
        //登录成功
        LoginSuccess(2),
        //登录失败
        LoginFailure(3),
        //登录超时
        LoginTimeout(4),
        //中断（包含断网）
        Interrupted(5),
        //登出
        Logout(6),
        //username被封
        BannedByServer(7),
        //单点登录
        RemoteLogin(8),
        //Token过期
        SessionExpired(9),
        //Token错误
        TokenError(10)
    }

    /**
     * Returns a fresh random UUID string, such as 36 characters with hyphens, used as a channel
     * session id.
     */
    fun createSessionId():String{
        return UUID.randomUUID().toString()
    }

}
