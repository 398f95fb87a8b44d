// Stand-in for KS3's Android SDK (served by no reachable registry; KS3's server can't be reached
// here): each bucket is a folder under the app's files/ks3, standing for the server. Requests run
// on a worker thread and their callbacks on the main thread, as the SDK's do.
package com.ksyun.ks3.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.result.GetObjectResult;
import com.ksyun.ks3.services.handler.DeleteObjectRequestHandler;
import com.ksyun.ks3.services.handler.GetObjectResponseHandler;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.DoubleConsumer;

public class Ks3Client {
    private static final Header[] NO_HEADERS = new Header[0];
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File root;
    private Ks3ClientConfiguration configuration;

    /**
     * This stub ignores the access key id and secret, while the KS3 SDK uses them to sign its
     * requests.
     */
    public Ks3Client(String accessKeyId, String accessKeySecret, Context context) {
        root = new File(context.getFilesDir(), "ks3");
    }

    /**
     * This stub stores the configuration but never reads it, while the SDK applies these settings
     * to its connections.
     */
    public void setConfiguration(Ks3ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    private File object(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    /** Copies from to to, reporting the percent done; a missing source is a FileNotFoundException. */
    private void copy(File from, File to, DoubleConsumer progress) throws IOException {
        to.getAbsoluteFile().getParentFile().mkdirs();
        long length = from.length();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                final double percent = done * 100.0 / length;
                main.post(() -> progress.accept(percent));
            }
        }
    }

    private static int status(IOException e) {
        return e instanceof FileNotFoundException ? 404 : 500;
    }

    public void putObject(String bucket, String key, File file, PutObjectResponseHandler handler) {
        handler.onTaskStart();
        new Thread(() -> {
            try {
                copy(file, object(bucket, key), handler::onTaskProgress);
                main.post(() -> handler.onTaskSuccess(200, NO_HEADERS));
            } catch (IOException e) {
                main.post(() -> handler.onTaskFailure(status(e), new Ks3Error(status(e), e.getMessage()), NO_HEADERS,
                        e.getMessage(), e));
            }
            main.post(handler::onTaskFinish);
        }).start();
    }

    public void getObject(Context context, String bucket, String key, GetObjectResponseHandler handler) {
        handler.onTaskStart();
        new Thread(() -> {
            File file = handler.getFile();
            try {
                copy(object(bucket, key), file, handler::onTaskProgress);
                main.post(() -> handler.onTaskSuccess(200, NO_HEADERS, new GetObjectResult(file)));
            } catch (IOException e) {
                main.post(() -> handler.onTaskFailure(status(e), new Ks3Error(status(e), e.getMessage()), NO_HEADERS,
                        e, file));
            }
            main.post(handler::onTaskFinish);
        }).start();
    }

    public void deleteObject(String bucket, String key, DeleteObjectRequestHandler handler) {
        new Thread(() -> {
            if (object(bucket, key).delete()) {
                main.post(() -> handler.onSuccess(204, NO_HEADERS));
            } else {
                main.post(() -> handler.onFailure(404, new Ks3Error(404, "NoSuchKey"), NO_HEADERS, "NoSuchKey", null));
            }
        }).start();
    }
}
