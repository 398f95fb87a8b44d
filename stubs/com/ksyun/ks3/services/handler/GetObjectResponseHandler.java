// Stand-in for KS3's Android SDK (served by no reachable registry): the object is written to mFile.
package com.ksyun.ks3.services.handler;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.result.GetObjectResult;

import org.apache.http.Header;

import java.io.File;

public abstract class GetObjectResponseHandler {
    protected File mFile;

    public GetObjectResponseHandler(File file, String bucket, String key) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public abstract void onTaskStart();

    // percent
    public abstract void onTaskProgress(double progress);

    public abstract void onTaskCancel();

    public abstract void onTaskSuccess(int statesCode, Header[] responceHeaders, GetObjectResult objectResult);

    public abstract void onTaskFailure(int statesCode, Ks3Error error, Header[] responceHeaders, Throwable throwable,
                                       File file);

    public abstract void onTaskFinish();
}
