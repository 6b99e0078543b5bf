/*
 * Installs a CrashHandler as the process-wide default, which chains to the previous handler.
 */
package com.duowan.hiyo.crash

import androidx.annotation.Keep

/**
 * @Description: sdk的crash工具类
 */
@Keep
object SdkCrash {
    fun initCrash(){
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
    }
}
