// Stand-in for the host app's runtime state, which the host sets as it starts and changes windows.
package com.yy.base.env;

import android.content.Context;

public class RuntimeContext {
    public static Context sApplicationContext;
    /** Name of the window now shown. */
    public static String sCurWin = "";
    /** SystemClock.uptimeMillis() when the main activity started. */
    public static long sMainActivityStartTime;
}
