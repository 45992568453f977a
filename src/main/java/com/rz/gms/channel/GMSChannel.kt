/*
 * An abstract group channel whose public calls check login and channel state before they hand work
 * to the subclass's Impl methods. The channel state is changed only through setChannelState, and
 * it decides which calls may go ahead. join and leave wrap the caller's callback so each result,
 * including failures from these checks, is logged with elapsed time. The owning login client holds
 * the shared list of channels, which is used for the join limit and for removal on release.
 */
package com.rz.gms.channel

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.callback.ResultCallbackFail
import com.rz.gms.client.impl.GMSClientImplLoginState
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.statistics.CollectLogInfoWrapper
import com.rz.gms.statistics.LogTypeConstant.LogEnum
import com.rz.gms.statistics.proxy.ResultCallBackImpl

abstract class GMSChannel(channelId: String, listener: GMSChannelListener,
                                                loginClient: GMSClientImplLoginState,
                                                userModelInfo: UserModel) {
    protected var channelId: String
    protected var listener: GMSChannelListener?
    protected val STATE_IDEL = 3
    val STATE_JOINED = 1
    protected val STATE_DISCONNECTED = 2
    private var channelState = STATE_IDEL
    private var loginClient: GMSClientImplLoginState
    protected var userModelInfo: UserModel
    /**
     * Must be set before join or leave is called, since even their immediate check failures log
     * through it.
     */
    lateinit var logInfoWrapper: CollectLogInfoWrapper
    abstract val id: String

    protected fun getChannelState(): Int {
        return channelState
    }

    fun setChannelState(channelState: Int) {
        this.channelState = channelState
    }

    /*
         * 入群
         *
         * @param resultCallback ResultCallback<Void>
         */
    protected abstract fun joinImpl(resultCallback: ResultCallback<Void>)

    /*
     * 离开群
     *
     * @param resultCallback ResultCallback<Void>
     */
    protected abstract fun leaveImpl(resultCallback: ResultCallback<Void>)

    /*
     * 发送信息
     *
     * @param gmsMessage     GMSMessage
     * @param resultCallback ResultCallback<Void>
     */
    protected abstract fun sendMessageImpl(
        gmsMessage: GMSMessage,
        resultCallback: ResultCallback<Void>
    )

    /*
     * 释放channel
     */
    protected abstract fun releaseImpl()

    /*
     * 获取成员信息
     *
     * @param resultCallback ResultCallback<List<String>>
     */
    protected abstract fun getChannelMembersImpl(resultCallback: ResultCallback<List<String>>)

    /*
     * 加入群聊
     *
     * @param resultCallback ResultCallback<Void>
     */
    fun join(resultCallback: ResultCallback<Void>) {
        // Elapsed time is counted from before the checks, so it covers both instant rejections and
        // the time until the subclass answers.
        val startTimeStamp = System.currentTimeMillis()
        val result = object : ResultCallBackImpl<Void>(resultCallback) {
            override fun onSuccess(responseInfo: Void?) {
                super.onSuccess(responseInfo)
                logInfoWrapper.joinChannelLogWrap(channelId,
                    LogEnum.result_success,
                    0,
                    System.currentTimeMillis() - startTimeStamp)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.joinChannelLogWrap(channelId,
                    LogEnum.result_failed,
                    errorInfo.errorCode,
                    System.currentTimeMillis() - startTimeStamp)
            }
        }
        // The wrapped callback is passed here, so a not-logged-in failure is also logged as a
        // failed join.
        if (checkLoginState(result, "JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN")) {
            // Joining is allowed from idle or disconnected; an already joined channel fails with
            // -4.
            if (channelState == STATE_IDEL || channelState == STATE_DISCONNECTED) {
                if (checkAllowedJoin()) {
                    //加入群
                    joinImpl(result)
                } else {
                    result.onFailure(ErrorInfo(-3,
                                               "JOIN_CHANNEL_ERR_EXCEED_LIMIT"))
                }
            } else {
                result.onFailure(ErrorInfo(-4,
                                           "JOIN_CHANNEL_ERR_ALREADY_JOINED"))
            }
        }
    }

    /*
     * 检查允许加入的数量
     *
     * @return Boolean
     */
    private fun checkAllowedJoin(): Boolean {
        // Counts only channels in the client's shared list whose state is JOINED. Disconnected
        // channels do not count, and this channel does not count either, because it cannot be
        // JOINED at this point. For example, if MAX_CHANNELS were 2 with two joined channels, 2 <
        // 2 is false and the join fails with -3.
        var count = 0
        for (gmsChannel in loginClient.gmsChannelsList) {
            // A null entry in the list throws here.
            if (gmsChannel!!.getChannelState() == STATE_JOINED) {
                count += 1
            }
        }
        return count < loginClient.MAX_CHANNELS
    }

    /*
     * 离开群聊
     *
     * @param resultCallback ResultCallback<Void>
     */
    fun leave(resultCallback: ResultCallback<Void>) {
        val startTimeStamp = System.currentTimeMillis()
        val result = object : ResultCallBackImpl<Void>(resultCallback) {
            override fun onSuccess(responseInfo: Void?) {
                super.onSuccess(responseInfo)
                logInfoWrapper.leaveChannelLogWrap(channelId,
                    LogEnum.result_success,
                    0,
                    System.currentTimeMillis() - startTimeStamp)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.leaveChannelLogWrap(channelId,
                    LogEnum.result_failed,
                    errorInfo.errorCode,
                    System.currentTimeMillis() - startTimeStamp)
            }
        }

        if (checkLoginState(result, "LEAVE_CHANNEL_ERR_USER_NOT_LOGGED_IN")) {
            // Disconnected channels may still leave, so release can always ask to leave a channel
            // that is not idle.
            if (channelState == STATE_JOINED || channelState == STATE_DISCONNECTED) {
                leaveImpl(result)
            } else {
                result.onFailure(ErrorInfo(-3,
                                           "LEAVE_CHANNEL_ERR_NOT_IN_CHANNEL"))
            }
        }
    }

    /*
     * 发送群聊信息
     *
     * @param gmsMessage     GMSMessage
     * @param resultCallback ResultCallback<Void>
     */
    fun sendMessage(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>) {
        // Unlike join and leave, the callback is not wrapped, so sends are not logged here.
        if (checkLoginState(resultCallback, "CHANNEL_MESSAGE_ERR_USER_NOT_LOGGED_IN")) {
            if (channelState == STATE_JOINED || channelState == STATE_DISCONNECTED) {
                sendMessageImpl(gmsMessage, resultCallback)
            } else {
                resultCallback.onFailure(ErrorInfo(-3,
                                                   "CHANNEL_MESSAGE_ERR_NOT_IN_CHANNEL"))
            }
        }
    }

    /*
     * 释放channel
     */
    fun release() {
        // Looks up the listed channel with the same id, and leave is called on that object.
        val channel = loginClient.gmsChannelsList.find {
            it?.channelId == channelId
        }
        // Runs after the leave. If leave fails, the reason is printed and the channel is still
        // released and taken out of the client's list.
        val afterLeave = {
            releaseImpl()
            loginClient.removeChannel(this)
        }
        // An idle channel has nothing to leave, so it is released and removed at once.
        if (channelState != STATE_IDEL) {
            channel?.leave(object : ResultCallback<Void> {
                override fun onInProgress() {
                }

                override fun onSuccess(responseInfo: Void?) {
                    afterLeave.invoke()
                }

                override fun onFailure(errorInfo: ErrorInfo?) {
                    println("${errorInfo?.errorReason}")
                    afterLeave.invoke()
                }

            })
        } else {
            afterLeave.invoke()
        }
    }

    /*
     * 获取群聊成员列表
     *
     * @param resultCallback ResultCallback<List<String>>
     */
    fun getChannelMembers(resultCallback: ResultCallback<List<String>>) {
        if (checkLoginState(resultCallback, "GET_MEMBERS_ERR_USER_NOT_LOGGED_IN")) {
            if (channelState == STATE_JOINED || channelState == STATE_DISCONNECTED) {
                getChannelMembersImpl(resultCallback)
            } else {
                resultCallback.onFailure(ErrorInfo(-3,
                                                   "GET_MEMBERS_ERR_NOT_IN_CHANNEL"))
            }
        }
    }

    /*
     * 检查登录状态
     *
     * @param result ResultCallbackFail
     * @param msg 提示语
     */
    private fun checkLoginState(result: ResultCallbackFail, msg: String): Boolean {
        // A login that is marked disconnected still passes, so calls go on while the connection is
        // down. Otherwise isLogin must be true, or the callback gets -2 with the given message and
        // the caller stops.
        if (userModelInfo.isLoginDisconnect) {
            return true
        }
        if (!userModelInfo.isLogin) {
            result.onFailure(ErrorInfo(-2, msg))
            return false
        }
        return true
    }

    /**
     * Placed after the property declarations but still runs during construction, so the four
     * constructor values are set before any public method can be called.
     */
    init {
        this.channelId = channelId
        this.listener = listener
        this.loginClient = loginClient
        this.userModelInfo = userModelInfo
    }
}
