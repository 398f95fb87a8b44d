// Stand-in for Umeng's update SDK (served by no reachable registry): checks the update server
// through UpdateCheck, prompts when auto popup is on, downloads and remembers ignored versions.
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UmengUpdateAgent {
    private static String appkey;
    private static String channel;
    private static UmengUpdateListener updateListener;
    private static UmengDownloadListener downloadListener;
    /**
     * The deltaUpdate flag is stored but never read in this stub, unlike Umeng's SDK, which
     * downloads a patch instead of the whole package when delta update is on.
     */
    private static boolean deltaUpdate = true;
    private static boolean updateAutoPopup = true;
    private static boolean updateOnlyWifi = true;

    public static void setAppkey(String key) {
        appkey = key;
    }

    public static void setChannel(String c) {
        channel = c;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        downloadListener = listener;
    }

    // A whole package is always downloaded: the server sends no patches.
    public static void setDeltaUpdate(boolean delta) {
        deltaUpdate = delta;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        updateAutoPopup = popup;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void forceUpdate(final Context context) {
        final UmengUpdateListener listener = updateListener;
        final boolean popup = updateAutoPopup;
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (updateOnlyWifi && (network == null || network.getType() != ConnectivityManager.TYPE_WIFI)) {
            if (listener != null) UpdateCheck.post(() -> listener.onUpdateReturned(2, null));
            return;
        }
        UpdateCheck.check(context, appkey, channel, (status, info) -> {
            UpdateResponse response = status == 0 ? new UpdateResponse(info) : null;
            if (listener != null) listener.onUpdateReturned(status, response);
            if (response != null && popup) {
                UpdateCheck.prompt(context, response.version, () -> startDownload(context, response));
            }
        });
    }

    public static void startDownload(Context context, UpdateResponse response) {
        UpdateCheck.download(context, response.path, downloadListener);
    }

    public static void ignoreUpdate(Context context, UpdateResponse response) {
        context.getSharedPreferences("umeng_update", Context.MODE_PRIVATE).edit()
                .putInt("ignored_version_code", response.versionCode).apply();
    }
}
