// Stand-in for Baidu's autoupdatesdk (served by no reachable registry): checks the same update
// server as the Umeng stand-in, through its UpdateCheck.
package com.baidu.autoupdatesdk;

import android.content.Context;

import com.umeng.update.UpdateCheck;

public class BDAutoUpdateSDK {

    public static void cpUpdateCheck(Context context, final CPCheckUpdateCallback callback) {
        UpdateCheck.check(context, null, null, (status, info) ->
                callback.onCheckUpdateCallback(status == 0 ? new AppUpdateInfo(info.optString("path")) : null, null));
    }

    /** The SDK's own prompt: its update button downloads the new version. */
    public static void uiUpdateAction(final Context context, final UICheckUpdateCallback callback) {
        UpdateCheck.check(context, null, null, (status, info) -> {
            callback.onCheckComplete();
            if (status == 0) {
                String url = info.optString("path");
                UpdateCheck.prompt(context, info.optString("version"), () -> UpdateCheck.download(context, url, null));
            }
        });
    }
}
