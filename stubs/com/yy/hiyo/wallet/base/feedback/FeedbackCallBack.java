// Stand-in for the host app's feedback result callback.
package com.yy.hiyo.wallet.base.feedback;

public interface FeedbackCallBack {
    void onSuccess();

    void onError(int code, String msg);
}
