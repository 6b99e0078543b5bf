// Stand-in for the host app's message bus and its feedback module, which uploads feedback;
// here a REPORT_FEEDBACK message is logged and answered as sent. Other messages have no receiver.
package com.yy.framework.core;

import android.os.Bundle;
import android.os.Message;

import com.yy.base.logger.MLog;
import com.yy.hiyo.wallet.base.feedback.FeedbackCallBack;

public class MsgDispatcher {
    private static final MsgDispatcher INSTANCE = new MsgDispatcher();

    public static MsgDispatcher getInstance() {
        return INSTANCE;
    }

    public void sendMessage(Message msg) {
        if (msg.what != BaseMsgDef.REPORT_FEEDBACK) {
            return;
        }
        Bundle data = msg.getData();
        MLog.debug("Feedback", "feedback type=" + data.getInt("feedback_type")
                + " silent=" + data.getBoolean("feedback_silent")
                + " content=" + data.getString("feedback_content"));
        ((FeedbackCallBack) msg.obj).onSuccess();
    }
}
