// Stand-in for the host app's message ids.
package com.yy.framework.core;

public class BaseMsgDef {
    public static final int REPORT_FEEDBACK = 1;
}
