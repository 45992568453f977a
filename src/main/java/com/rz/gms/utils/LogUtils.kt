/*
 * Error logging through android.util.Log; UploadLog reports its failed uploads here.
 */
package com.rz.gms.utils

import android.util.Log

object LogUtils {
    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
