/*
 * Accepts every throwable, logs it, stores a report row and a per-md5 crash record, sends the
 * report, and sends feedback unless a crash with the same md5 was already fed back successfully.
 * Two global tables are shared: CrashReportRecordDbBean rows stay until a report success hands
 * back a key that cleanCrashInfo deletes, and CrashRecordDbBean rows track feedback status by md5
 * and crash id. init schedules a delayed pass that resends leftover report rows and retries
 * feedback for records not yet marked successful. markReported sets that flag after a feedback
 * success.
 */
package com.duowan.hiyo.crash

import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.data.CrashRecordDbBean
import com.yy.appbase.data.CrashReportRecordDbBean
import com.yy.appbase.data.MyBox
import com.yy.appbase.service.IDBService
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.hiyo.wallet.base.feedback.FeedbackCallBack
import com.yy.yylite.commonbase.hiido.HiidoUtils

class PartyCrashReporter : CrashReporter {
    val logTag = "PartyCrash"


    override fun shouldHandle(error: Throwable): Boolean {
        return true
    }


    override fun init() {
        preLoadCrashInfo()
    }

    private fun preLoadCrashInfo() {
        // The task runs on the executor with 5000 passed as its delay, so startup is not held up
        // by database reads.
        YYTaskExecutor.execute(Runnable {
            MLog.debug(logTag, "preLoadCrashInfo")
            // Report rows left in the table are ones never confirmed, since each successful report
            // deletes its row through cleanCrashInfo.
            reportNotReportedMetrics()
            queryCrashRecords(object : ICommonCallback<ArrayList<CrashRecordDbBean>> {
                override fun onSuccess(data: ArrayList<CrashRecordDbBean>?, vararg ext: Any?) {
                    data?.forEach {
                        // Feedback is retried only for unmarked records; a success reaches
                        // markReported, and a failure leaves the record for the next init.
                        if (!it.isReportSuccess) {
                            feedbackCrash(it.crashId)
                        }
                    }
                }

                override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) {
                    MLog.error(logTag, "fetchRecordCrashFromDb , errcoed" + errCode + ", msg" + msg)
                }
            })
        }, 5000)

    }

    fun feedbackCrash(crashId: String) {
        MLog.error(logTag, "feedbackCrash crashId:" + crashId)
        // On error nothing is written, so the record keeps isReportSuccess false and is retried on
        // a later start.
        CrashReport.sendFeedback(crashId, object : FeedbackCallBack{
            override fun onSuccess() {
                MLog.error(logTag, "feedbackCrash onSuccess crashId:" + crashId)
                markReported(crashId)
            }
            override fun onError(code: Int, msg: String?) {
                MLog.error(logTag,"catchCrash crashFeedback onFail code"+code+", msg"+msg)
            }
        })
    }
    override fun handle(error: Throwable): Boolean {
        // The id joins the hdid and current millis, e.g. hdid "abc" at 1000 ms gives "abc1000".
        val crashId = generateCrashId()
        val crashReport = CrashReport(crashId, error)
        val crashInfo = crashReport.getCrashInfo()
        crashReport.logCrash()
        // The row is saved before reporting so that a failed report, or a process that dies first,
        // is resent by reportNotReportedMetrics on the next init.
        saveReport(crashInfo)
        crashReport.report(object : ICommonCallback<String> {
            override fun onSuccess(data: String, vararg ext: Any?) {
                // The string returned on success is used as the index of the report row to delete.
                cleanCrashInfo(data)
            }

            override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) {
            }

        })
        // A crash whose md5 already has a successfully fed-back record is not fed back again;
        // otherwise the record is saved first so markReported can later find it by crash id.
        if (!hasReportSuccess(crashInfo.crashMd5)){
            saveCrashRecord(crashInfo.crashMd5, crashId)
            feedbackCrash(crashId)
        }
        return true
    }
    fun markReported(crashId: String) {
        val crashTable =
            ServiceManagerProxy.getInstance().getService(IDBService::class.java)
                .boxForGlobal(CrashRecordDbBean::class.java)
        // Every in-memory record with a matching id is flagged, and re-adding it writes the change
        // back to the table.
        crashTable.allFromMem.forEach { crashRecordBean ->
            if (crashRecordBean.crashId == crashId) {
                crashRecordBean.isReportSuccess = true
                crashTable.addItem(crashRecordBean)
            }
        }
    }

    /**
     * Returns true on the first reported record; a null or empty lookup gives false.
     */
    private fun hasReportSuccess(md5: String): Boolean {
        getCrashRecordsByMd5(md5)?.forEach {
            if (it.isReportSuccess) {
                return true
            }
        }
        return false
    }

    private fun queryCrashRecords(callback: ICommonCallback<ArrayList<CrashRecordDbBean>>?) {
        val crashTable =
            ServiceManagerProxy.getInstance().getService(IDBService::class.java)
                .boxForGlobal(CrashRecordDbBean::class.java)
        // With no table the callback gets onFail with code -1, so preLoadCrashInfo only logs.
        if (crashTable != null) {
            crashTable.getAll(object : MyBox.IGetItemsCallBack<CrashRecordDbBean> {
                override fun onLoaded(datas: ArrayList<CrashRecordDbBean>?) {
                    callback?.onSuccess(datas)
                }
            })
        } else {
            MLog.error(logTag, "query crash MyBox = null")
            callback?.onFail(-1,"query crash MyBox = null")
        }
    }

    /**
     * getItemsFromMem is keyed by md5.
     */
    private fun getCrashRecordsByMd5(md5: String): List<CrashRecordDbBean>? {
        // The lookup passes a one-element key list; a null result is returned as null.
        ServiceManagerProxy.getInstance().getService(IDBService::class.java)
            .boxForGlobal(CrashRecordDbBean::class.java)?.getItemsFromMem(mutableListOf(md5))
            ?.let {
                return it
            }
        return null
    }

    private fun saveCrashRecord(crashMd5: String,crashId: String) {
        val crashTable =
            ServiceManagerProxy.getInstance().getService(IDBService::class.java)
                .boxForGlobal(CrashRecordDbBean::class.java)
        crashTable?.let { crashBox ->
            val listCrashRecords = crashBox.getItemsFromMem(mutableListOf(crashMd5))
            // The first crash with this md5 always gets a record.
            if (listCrashRecords.isNullOrEmpty()) {
                val crashRecord = CrashRecordDbBean()
                crashRecord.crashMd5 = crashMd5
                crashRecord.recordVersion = "libNt-1.4.8.2"
                crashRecord.recordTime = System.currentTimeMillis()
                crashRecord.crashId = crashId
                crashBox.addItem(crashRecord)
            }else{
                listCrashRecords.forEach { existingRecord ->
                    // One record is added for this crash when a stored record with this md5 is
                    // unreported and carries a different crash id.
                    if(!existingRecord.isReportSuccess && existingRecord.crashId != crashId){
                        val crashRecord = CrashRecordDbBean()
                        crashRecord.crashMd5 = crashMd5
                        crashRecord.recordVersion = "libNt-1.4.8.2"
                        crashRecord.recordTime = System.currentTimeMillis()
                        crashRecord.crashId = crashId
                        crashBox.addItem(crashRecord)
                        // The return ends the method after one insert, so several unreported older
                        // records still add just one record; when every existing record is
                        // reported or already has this crash id, nothing is added.
                        return
                    }
                }
            }
        }
    }

    /**
     * Copies id, md5, message and curWin so the report can be rebuilt later through
     * CrashReport.CrashInfo.
     */
    private fun saveReport(crashInfo: CrashReport.CrashInfo) {
        val crashTable =
            ServiceManagerProxy.getInstance().getService(IDBService::class.java)
                .boxForGlobal(CrashReportRecordDbBean::class.java)
        val crashDb = CrashReportRecordDbBean()
        crashDb.crashId = crashInfo.crashId
        crashDb.crashMd5 = crashInfo.crashMd5
        crashDb.crashMsg = crashInfo.crashMsg
        crashDb.curWin = crashInfo.curWin
        crashTable.addItem(crashDb)
    }


    private fun reportNotReportedMetrics() {
        val box = ServiceManagerProxy.getInstance().getService(IDBService::class.java)
            .boxForGlobal(CrashReportRecordDbBean::class.java)
        // Each loaded row is reported again; success deletes it, failure keeps it for the next
        // start.
        box.getAll(object : MyBox.IGetItemsCallBack<CrashReportRecordDbBean> {
            override fun onLoaded(datas: ArrayList<CrashReportRecordDbBean>?) {
                MLog.debug(logTag, "checkNotReportMetricsCrash data=" + datas)
                datas?.forEach {
                    CrashReport.reportCrash(
                        CrashReport.CrashInfo(
                            it.crashId,
                            it.crashMd5,
                            it.crashMsg,
                            it.curWin
                        ),
                        object : ICommonCallback<String> {
                            override fun onSuccess(data: String, vararg ext: Any?) {
                                cleanCrashInfo(data)
                            }

                            override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) {
                            }

                        })
                }
            }

        })
    }
    fun cleanCrashInfo(id: String) {
        MLog.debug(logTag, "cleanCrashInfo id:" + id)
        val box = ServiceManagerProxy.getInstance().getService(IDBService::class.java)
            .boxForGlobal(CrashReportRecordDbBean::class.java)
        // Deletes by a one-element index list holding the given id.
        box.deleteByIndexs(mutableListOf(id))
    }

    private fun generateCrashId(): String {
        return HiidoUtils.getHdid() + System.currentTimeMillis()
    }

}
