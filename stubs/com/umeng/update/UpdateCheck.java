// Stand-in for the update servers of Umeng's update SDK and Baidu's autoupdatesdk (neither SDK is
// served by a reachable registry). Both stand-ins share this client. It asks the update server set
// by the system property "update.server" (default http://localhost:8080) with
//   GET {server}/update?package=P&appkey=K&channel=C
// for the newest version, a JSON object {"version_code": N, "version": "x.y", "path": "apk url"},
// compares it with the installed version code, and downloads an update into the app's own storage.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UpdateCheck {
    public interface Result {
        // status 0 has update (info is the server's answer), 1 none, 3 no answer
        void onResult(int status, JSONObject info);
    }

    private static final Handler main = new Handler(Looper.getMainLooper());

    static void post(Runnable runnable) {
        main.post(runnable);
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /** key and channel default to the manifest's UMENG_APPKEY and UMENG_CHANNEL meta-data. */
    public static void check(final Context context, final String key, final String channel, final Result result) {
        new Thread(() -> {
            int status = 3;
            JSONObject info = null;
            try {
                String pkg = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                Bundle meta = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData;
                String url = System.getProperty("update.server", "http://localhost:8080")
                        + "/update?package=" + URLEncoder.encode(pkg, "UTF-8")
                        + "&appkey=" + URLEncoder.encode(key != null ? key : meta.getString("UMENG_APPKEY"), "UTF-8")
                        + "&channel=" + URLEncoder.encode(channel != null ? channel : meta.getString("UMENG_CHANNEL"), "UTF-8");
                HttpURLConnection connection = open(url);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo(body);
                    info = new JSONObject(body.toString("UTF-8"));
                }
                status = info.getInt("version_code") > pm.getPackageInfo(pkg, 0).versionCode ? 0 : 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int s = status;
            final JSONObject i = info;
            post(() -> result.onResult(s, i));
        }).start();
    }

    /** The prompt of an auto popup: its update button starts the download. */
    public static void prompt(Context context, String version, Runnable update) {
        new AlertDialog.Builder(context)
                .setMessage("New version " + version)
                .setPositiveButton("Update", (dialog, which) -> update.run())
                .setNegativeButton("Later", null)
                .show();
    }

    /** Fetches url into the app's files/download; reports start, percent, then 1 with the file or 0. */
    public static void download(Context context, final String url, final UmengDownloadListener listener) {
        final File file = new File(new File(context.getFilesDir(), "download"), url.substring(url.lastIndexOf('/') + 1));
        new Thread(() -> {
            int result = 0;
            if (listener != null) post(listener::OnDownloadStart);
            try {
                file.getParentFile().mkdirs();
                HttpURLConnection connection = open(url);
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int percent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        final int p = length > 0 ? (int) (done * 100 / length) : 0;
                        if (p != percent && listener != null) post(() -> listener.OnDownloadUpdate(p));
                        percent = p;
                    }
                }
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int r = result;
            if (listener != null) post(() -> listener.OnDownloadEnd(r, file.getAbsolutePath()));
        }).start();
    }
}
