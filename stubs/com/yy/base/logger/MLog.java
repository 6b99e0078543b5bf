// Stand-in for the host app's logger, writing to android.util.Log.
package com.yy.base.logger;

import android.util.Log;

public class MLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
