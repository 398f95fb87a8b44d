// Stand-in for KS3's Android SDK (served by no reachable registry): the object that was fetched.
package com.ksyun.ks3.model.result;

import java.io.File;

public class GetObjectResult {
    public final File file;

    public GetObjectResult(File file) {
        this.file = file;
    }
}
