/*
 * The failure half of ResultCallback; every failure carries an ErrorInfo with a code and a reason.
 */
package com.rz.gms.callback;

import com.rz.gms.ErrorInfo;

public interface ResultCallbackFail {
    void onFailure(ErrorInfo errorInfo);
}
