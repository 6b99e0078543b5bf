// Stand-in for the analytics SDK and its server: an event is logged with every value it carries, then confirmed.
package com.yy.yylite.commonbase.hiido;

import com.yy.base.logger.MLog;

import java.util.Map;

public class HiidoStatis {
    public interface IReportCallback {
        void onReport();
    }

    public static void reportAppMonitorReturnCodeImmediately(String eventId, long timing, String code,
            Map<String, String> extras, IReportCallback callback) {
        MLog.debug("HiidoStatis", "report event=" + eventId + " timing=" + timing + " code=" + code
                + " extras=" + extras);
        callback.onReport();
    }
}
