/*
 * Owns the pieces that a client and its channels share: one UserModel, one statistics wrapper and
 * one Connect. Connect gets this client as GMSClientImplLoginState so it can reach the channel
 * list. Login runs in order: network check, config read through ConfigReader, then Connect.login.
 * Every outcome passes through a wrapper that logs it before the caller sees it.
 */
package com.rz.gms.client.impl

import com.rz.gms.BuildConfig
import com.rz.gms.ErrorInfo
import com.rz.gms.GMSSdkContext
import com.rz.gms.ResultCallback
import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.impl.GMSChannelImpl
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.connect.Connect
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.Options
import com.rz.gms.connect.config.ConfigReader
import com.rz.gms.statistics.CollectLogInfoWrapper
import com.rz.gms.statistics.LogTypeConstant.LogEnum
import com.rz.gms.statistics.LogTypeConstant.LogKey
import com.rz.gms.statistics.proxy.ResultCallBackImpl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Logs in by reading the server config, then connecting to a tavern server of it; feeds the
 * statistics log with the login, logout and connection events.
 */
class GMSClientImpl(
    private val sdkContext: GMSSdkContext,
    private val appId: String,
    private val options: Options?,
    listener: GMSClientListener
) : GMSClient, GMSClientImplLoginState {
    /**
     * Copy-on-write, so Connect's forEach and filter run over a snapshot while createChannel adds
     * entries and removeChannel removes them.
     */
    override val gmsChannelsList: MutableList<GMSChannelImpl?> = CopyOnWriteArrayList()
    /**
     * In the test, ten joined channels succeed and an eleventh join fails with -3.
     */
    override val MAX_CHANNELS = 10
    val userModel = UserModel()
    private val logInfoWrapper = CollectLogInfoWrapper()
    private val connect = Connect(listener, logInfoWrapper, userModel, this)

    /**
     * Fields that stay fixed for the client's life are set once here; each login adds the uid and
     * a new client session id.
     */
    init {
        logInfoWrapper.setCommonLog(LogKey.key_sdkVer, BuildConfig.VERSION_NAME)
        logInfoWrapper.setCommonLog(LogKey.key_os, sdkContext.getSystemInfo())
        logInfoWrapper.setCommonLog(LogKey.key_platform, sdkContext.getDeviceInfo())
        logInfoWrapper.setCommonLog(LogKey.key_appId, appId)
        logInfoWrapper.setCommonLog(LogKey.key_logVersion, "1")
        logInfoWrapper.setCommonLog(LogKey.key_deviceId, sdkContext.getDeviceId())
    }

    override fun login(uid: String, token: String, callback: ResultCallback<Void>) {
        val startTimeStamp = System.currentTimeMillis()
        val loginParams = LoginParams(appId, uid, token, startTimeStamp)
        logInfoWrapper.setCommonLog(LogKey.key_uid, uid)
        logInfoWrapper.setCommonLog(LogKey.key_clientSessionId, logInfoWrapper.createSessionId())
        logInfoWrapper.startLoginLogWrap(loginParams)
        // Logs the result with the time since startTimeStamp, then passes it on. For example, a
        // success 350 ms after the start logs result_success, code 0, 350.
        val result = object : ResultCallBackImpl<Void>(callback) {
            override fun onSuccess(responseInfo: Void?) {
                logInfoWrapper.loginResultLogWrap(LogEnum.result_success, 0, System.currentTimeMillis() - startTimeStamp)
                super.onSuccess(responseInfo)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                logInfoWrapper.loginResultLogWrap(LogEnum.result_failed, errorInfo.errorCode, System.currentTimeMillis() - startTimeStamp)
                super.onFailure(errorInfo)
            }
        }
        result.onInProgress()
        // CONNECTING is reported before any check, so every failure must report DISCONNECTED. The
        // early failures go through failed, which does so and then calls back;
        // Connect.onConnectFailed does the same for socket failures.
        connect.changeState(Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
        val failed = { errorInfo: ErrorInfo ->
            connect.changeState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE)
            result.onFailure(errorInfo)
        }
        if (!sdkContext.checkNetWork()) {
            return failed(ErrorInfo(-2, "network unavailable"))
        }
        ConfigReader(sdkContext, appId, options?.envConfig?.apiServer).readConfigInfo(object : ResultCallback<Void> {
            override fun onInProgress() {
            }

            override fun onSuccess(responseInfo: Void?) {
                // getServers gets the milliseconds from login start to the config answer; the
                // second stamp marks where the socket phase begins.
                logInfoWrapper.getServers = System.currentTimeMillis() - startTimeStamp
                logInfoWrapper.connectServerStartStamp = System.currentTimeMillis()
                connect.login(loginParams, result)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                failed(errorInfo)
            }
        })
    }

    override fun logout(callback: ResultCallback<Void>) {
        val startTimeStamp = System.currentTimeMillis()
        // Logout reports success with code 0 at once; the logged time covers only connect.logout.
        connect.logout()
        logInfoWrapper.logoutLogWrap(LogEnum.result_success, 0, System.currentTimeMillis() - startTimeStamp)
        callback.onSuccess(null)
    }

    override fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel =
        GMSChannelImpl(channelId, listener, this, userModel, connect).also {
            it.logInfoWrapper = logInfoWrapper
            // The channel is listed while still unjoined, which lets Connect route messages and
            // connection changes to it.
            gmsChannelsList.add(it)
        }

    override fun removeChannel(channel: GMSChannel) {
        // In the test, releasing a client's only channel leaves this list empty.
        gmsChannelsList.remove(channel as GMSChannelImpl)
    }
}
