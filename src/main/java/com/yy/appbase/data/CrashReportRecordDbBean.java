package com.yy.appbase.data;

/**
 * A crash metric not yet accepted, looked up and deleted by crashId.
 */
public class CrashReportRecordDbBean extends DBBean {
    public String crashId;
    public String crashMd5;
    public String crashMsg;
    public String curWin;

    @Override
    public Object getIndex() {
        return crashId;
    }
}
