/*
 * Wraps the LoganUtil singleton and holds the LogCollectApi used by CollectLogInfoWrapper. That
 * api stays null until init runs. Every logger call is skipped when getInstance returned null.
 */
package com.rz.gms.statistics

import android.content.Context
import com.rz.gms.logan.LoganUtil
import com.rz.gms.logan.sdk.DBLogConfig

object LoganUtilWrapper {
    private val tsLogger = LoganUtil.getInstance()
    var logCollectApi:LogCollectApi? = null

    fun init(context: Context, logCollectApi: LogCollectApi,config: DBLogConfig) {
        tsLogger?.init(context,config)
        this.logCollectApi = logCollectApi
    }

    fun getLogDir():String?{
        return tsLogger?.getLogDir()
    }

    fun writeLog(content:String){
        tsLogger?.writeLog(content)
    }

    fun writeDelay(delay:Int){
        tsLogger?.sendCollect(delay)
    }

    fun updateImmediate(){
        tsLogger?.updateLogNow()
    }

}
