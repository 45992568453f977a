/*
 * Carries a failure's code and text to ResultCallbackFail.onFailure. Codes are server ack codes
 * such as 400, local ones such as -2, or Connect's change reasons.
 */
package com.rz.gms;

/**
 * Why a call failed: a code and its reason.
 */
public class ErrorInfo {
    private final int errorCode;
    private final String errorReason;

    public ErrorInfo(int errorCode, String errorReason) {
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
