// Stand-in for KS3's Android SDK (served by no reachable registry): why a request failed.
package com.ksyun.ks3.exception;

public class Ks3Error {
    private final int statusCode;
    private final String message;

    public Ks3Error(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return statusCode + " " + message;
    }
}
