/*
 * GMSClientImpl.login calls onInProgress before the result arrives through onSuccess or onFailure.
 */
package com.rz.gms;

import com.rz.gms.callback.ResultCallbackFail;

public interface ResultCallback<T> extends ResultCallbackFail {
    void onInProgress();

    void onSuccess(T responseInfo);
}
