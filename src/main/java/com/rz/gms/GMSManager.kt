/*
 * Creates client instances in one of two ways. The overload that takes an Android context first
 * starts log collection, then gives the client a device context that reads directories, device
 * identity and network state through GMSSysUtils and ConnectUtils. The other overload skips
 * logging setup and gives the client a context-free device context.
 */
package com.rz.gms

import android.content.Context
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.client.impl.GMSClientImpl
import com.rz.gms.connect.bean.Options
import com.rz.gms.logan.sdk.DBLogConfig
import com.rz.gms.statistics.LogCollectLoganImp
import com.rz.gms.statistics.LogTypeConstant
import com.rz.gms.statistics.LoganUtilWrapper
import com.rz.gms.utils.ConnectUtils

object GMSManager {
    fun createGMSInstance(
        context: Context,
        appId: String,
        options: Options?,
        gmsClientListener: GMSClientListener
    ): GMSClient {
        // Runs on every call of this overload: logs are kept under the app's external "logan"
        // folder with upload on, the interval is 1000 * 60 = 60000, and the server is
        // options.envConfig.logServer unless any link in that chain is null.
        LoganUtilWrapper.init(
            context,
            LogCollectLoganImp(),
            DBLogConfig.Builder()
                .setFilePath(context.getExternalFilesDir("logan")?.path)
                .setShouldUpload(true)
                .setUploadInterval(1000 * 60)
                .setLogServerUrl((options?.envConfig?.logServer) ?: LogTypeConstant.LogAPI.sever_address)
                .build()
        )

        return GMSClientImpl(object : GMSSdkContext() {
            override fun getConfigDir(): String {
                return GMSSysUtils.getPrivatePath(context)
            }

            override fun getDataDir(): String {
                // getExternalFilesDir gives null when external storage is unavailable, so the data
                // directory becomes an empty string.
                return GMSSysUtils.getAppStorageDir(context) ?: ""
            }

            override fun getDeviceId() = GMSSysUtils.getUniqueId(context) ?: deviceId
            override fun getDeviceInfo() = GMSSysUtils.getDeviceInfo()
            override fun getSystemInfo() = GMSSysUtils.getSystemInfo()

            override fun checkNetWork() = ConnectUtils.CheckNetWork(context)
        }, appId, options, gmsClientListener)
    }

    /**
     * No Context is needed here, and logging is not initialised; the concrete GMSClientImpl type
     * is returned.
     */
    fun createGMSInstance(
        appId: String,
        options: Options?,
        gmsClientListener: GMSClientListener
    ):GMSClientImpl{
        return GMSClientImpl(ContextlessGMSSdkContext(), appId, options, gmsClientListener)
    }
}
