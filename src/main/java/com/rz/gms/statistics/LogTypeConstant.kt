package com.rz.gms.statistics

import com.rz.gms.BuildConfig

interface LogTypeConstant {
    /**
     * These strings go under key_type to tell event kinds apart; renaming one changes what
     * receivers group by.
     */
    object LogType {
        //开始登陆
        const val StartLogin = "StartLogin"
        //登陆结果
        const val LoginResult = "LoginResult"
        //登出
        const val Logout = "Logout"
        //加入房间
        const val JoinChannel = "JoinChannel"
        //离开房间
        const val LeaveChannel = "LeaveChannel"
        //修改自己的属性相关
        const val UserAttributes = "UserAttributes"
        //修改房间内消息相关
        const val ChannelAttributes = "ChannelAttributes"
        //网络状态相关
        const val ConnectState = "ConnectState"
    }

    object LogAPI{
        /**
         * Debug builds use the dev host. The value is fixed once, when the object is first used.
         */
        val sever_address:String =
           if (BuildConfig.DEBUG){
               "https://data-center-dev.sample-host.example"
           }else{
               "https://data-center.sample-host.example"
           }
    }

    object LogEnum{
        /** 属性的几种操作*/
        const val action_get = "get"
        const val action_set = "set"
        const val action_update = "update"
        const val action_delete = "delete"
        const val action_sub = "sub"
        const val action_unsub = "unsub"

        /** 接口调用的结果 */
        const val result_success = 1
        const val result_failed = 0
    }

    /**
     * These strings are the map keys of every event; the common keys above arrive through
     * setCommonLog.
     */
    object LogKey {
        const val key_sdkVer = "sdkVer"//版本号 bean非空 required
        const val key_os = "os"//操作系统 bean非空 required
        const val key_platform = "platform"//平台 bean非空 required
        const val key_appId = "appId"//项目id bean非空 required
        const val key_logVersion = "logVersion"//日志版本 bean非空 required
        const val key_deviceId = "deviceId"//设备id bean非空 required
        const val key_timestamp = "timestamp"//整型 日志创建时间 bean非空 required
        const val key_uid = "uid"//整型, 用户id bean非空 required

        const val key_clientSessionId = "clientSessionId"//会话/登录唯一id bean非空 required


        const val key_type = "type"
        //logType 日志类型，枚举值；每种日志类型的接口调用时间和结果
        const val key_loginParams = "loginParams"//登陆参数
        const val key_totalElapsed = "totalElapsed"//从开始获取服务器信息到connectServer成功所消耗的时间
        const val key_action = "action"//get、set、update、delete、sub、unsub
        const val key_result = "result"//0/失败，1/成功
        const val key_errorCode = "errorCode"//原始错误码
        const val key_getServers = "getServers"//调用getServers接口消耗的时间
        const val key_connectServer = "connectServer"//调用connectServer接口消耗的时间
        /**
         * The wire name is "interface", not "interfaceName".
         */
        const val key_interfaceName = "interface"//比如setChannelAttributes
        const val key_elapsed = "elapsed"//接口调用消耗的时间
        const val key_elapsedInfo = "elapsedInfo"//登录时的耗时信息，里面又包含：getServers、connectServer
        const val key_errorMessage = "errorMessage"//原始错误信息
        const val key_channelId = "channelId"//房间id
        const val key_channelSessionId = "channelSessionId"//房间session ID
        const val key_reason = "reason"//连接达频道的原因
        const val key_state = "state"//连接状态
    }

}
