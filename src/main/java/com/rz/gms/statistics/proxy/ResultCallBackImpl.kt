/*
 * A null wrapped callback makes every outcome a no-op, which GMSChannelImpl's rejoin relies on.
 * GMSClientImpl.login overrides onSuccess and onFailure to log first, then calls super.
 */
package com.rz.gms.statistics.proxy

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback

/**
 * Passes every outcome on to the wrapped callback; subclasses add their work and call super.
 */
open class ResultCallBackImpl<T>(private val callback: ResultCallback<T>?) : ResultCallback<T> {
    override fun onInProgress() {
        callback?.onInProgress()
    }

    override fun onSuccess(responseInfo: T?) {
        callback?.onSuccess(responseInfo)
    }

    override fun onFailure(errorInfo: ErrorInfo) {
        callback?.onFailure(errorInfo)
    }
}
