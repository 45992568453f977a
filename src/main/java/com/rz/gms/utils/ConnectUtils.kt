/*
 * Network check with a Context: no active network, or one that is not connected, gives false.
 */
package com.rz.gms.utils

import android.content.Context
import android.net.ConnectivityManager

object ConnectUtils {
    fun CheckNetWork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
