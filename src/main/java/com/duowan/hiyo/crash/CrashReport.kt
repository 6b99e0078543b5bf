/*
 * Captures one throwable under a caller-given crash id, logs its stack, and sends either a
 * monitoring event or a silent feedback message. The constructor takes a fixed snapshot of the id,
 * a digest of the stack frames, the localized message and the current window name into CrashInfo.
 * report forwards that snapshot to the companion's reportCrash, which can also be called directly
 * with any CrashInfo. sendFeedback needs no instance, only a crash id.
 */
package com.duowan.hiyo.crash

import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.extensions.TAG
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.utils.MD5Utils
import com.yy.framework.core.BaseMsgDef
import com.yy.framework.core.MsgDispatcher
import com.yy.hiyo.wallet.base.feedback.FeedbackCallBack
import com.yy.yylite.commonbase.hiido.HiidoStatis

/**
 * @Description: 上报crash信息
 */
class CrashReport(private val crashId: String, private val error: Throwable) {
    private val tag = "PartyCrash"

    data class CrashInfo(val crashId: String, val crashMd5: String, val crashMsg: String, val curWin: String)

    private val crashInfo: CrashInfo

    init {
        // The window name is read once here, so later window changes do not alter this report; a
        // null localized message becomes an empty string.
        crashInfo = CrashInfo(crashId, computeCrashMd5(error), error.localizedMessage ?: "",
                RuntimeContext.sCurWin)
    }

    fun getCrashInfo(): CrashInfo = crashInfo

    fun logCrash() {
        log(tag, "crash happen crashId =$crashId, crash msg =${error.message}")
        log(tag, "printCrashStack")
        // The message is logged a second time here; when it is null, MLog receives null while
        // Log.e receives an empty string.
        log(tag, error.message)
        for (e in error.stackTrace) {
            e?.let {
                log(tag, "$e")
            }
        }
    }

    private fun log(tag: String, msg: String?) {
        MLog.error(tag, msg)
        Log.e(tag, msg ?: "")
    }

    /**
     * Frames are joined with no separator, so the digest depends only on the frame text and its
     * order, not on the throwable's message.
     */
    private fun computeCrashMd5(throwable: Throwable): String {
        val builder = StringBuilder()
        for (e in throwable.stackTrace) {
            e?.let {
                builder.append("$e")
            }
        }
        return MD5Utils.getMD5String(builder.toString())
    }


    companion object Reporter {
        fun reportCrash(crashInfo: CrashInfo, callback: ICommonCallback<String>?) {
            val extr = HashMap<String, String>()
            extr["crashId"] = crashInfo.crashId
            extr["crashMsg"] = crashInfo.crashMsg
            extr["curWin"] = crashInfo.curWin
            val eventId = "sdkCrash"
            MLog.debug(TAG, "reportMetric ${eventId} curWin:${RuntimeContext.sCurWin}")
            // The duration sent is the uptime in milliseconds since the main activity started; the
            // callback is invoked only from onReport, with the crash id.
            HiidoStatis.reportAppMonitorReturnCodeImmediately(eventId,
                    SystemClock.uptimeMillis() - RuntimeContext.sMainActivityStartTime, "0", extr,
                    object : HiidoStatis.IReportCallback {
                        override fun onReport() {
                            MLog.debug(Reporter.TAG, "reportMetric success crashId:${crashInfo.crashId}")
                            // 上报成功
                            callback?.onSuccess(crashInfo.crashId)
                        }
                    })
        }

        fun sendFeedback(crashId:String, callBack: FeedbackCallBack) {
            val msg = Message()
            val bundle = Bundle()
            bundle.putString("feedback_content", formatContent(crashId))
            bundle.putBoolean("feedback_silent", true)
            // The feedback type 11 is set both in the bundle and in arg1.
            bundle.putInt("feedback_type", 11)
            msg.what = BaseMsgDef.REPORT_FEEDBACK
            msg.arg1 = 11
            msg.data = bundle
            // Wraps the caller's callback so the dispatched message carries its own object, which
            // forwards success and error unchanged.
            msg.obj = object: FeedbackCallBack {
                override fun onSuccess() {
                    callBack.onSuccess()
                }
                override fun onError(code: Int, msg: String) {
                    callBack.onError(code, msg)
                }
            }
            MsgDispatcher.getInstance().sendMessage(msg)
        }

        private fun formatContent(crashId:String) = "crash $crashId"
    }

    fun report(callback: ICommonCallback<String>?) {
        reportCrash(crashInfo, callback)
    }
}
