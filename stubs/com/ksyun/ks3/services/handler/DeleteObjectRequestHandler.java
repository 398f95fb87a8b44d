// Stand-in for KS3's Android SDK (served by no reachable registry).
package com.ksyun.ks3.services.handler;

import com.ksyun.ks3.exception.Ks3Error;

import org.apache.http.Header;

public abstract class DeleteObjectRequestHandler {
    public abstract void onSuccess(int statesCode, Header[] headers);

    public abstract void onFailure(int statesCode, Ks3Error error, Header[] headers, String response,
                                   Throwable throwable);
}
