package com.yy.appbase.data;

/**
 * A crash fed back, or to be fed back, looked up by crashMd5; several records may share one md5.
 */
public class CrashRecordDbBean extends DBBean {
    public String crashId;
    public String crashMd5;
    public String recordVersion;
    public long recordTime;
    public boolean isReportSuccess;

    @Override
    public Object getIndex() {
        return crashMd5;
    }
}
