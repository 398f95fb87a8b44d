// Stand-in for KS3's Android SDK (served by no reachable registry).
package com.ksyun.ks3.services.handler;

import com.ksyun.ks3.exception.Ks3Error;

import org.apache.http.Header;

public abstract class PutObjectResponseHandler {
    public abstract void onTaskStart();

    // percent
    public abstract void onTaskProgress(double progress);

    public abstract void onTaskCancel();

    public abstract void onTaskSuccess(int statesCode, Header[] responceHeaders);

    public abstract void onTaskFailure(int statesCode, Ks3Error error, Header[] responceHeaders, String response,
                                       Throwable throwable);

    public abstract void onTaskFinish();
}
