/*
 * Lazily created singleton that asks the Umeng update agent, through
 * PluginUmengUpdate.getUpdateInfo, for an update response. It passes the response's download path
 * to a BBUmeng listener and then marks that response as ignored with the agent.
 */
package com.ralbetec.jalnoren.plugins;

import android.app.Activity;
import android.content.Context;

import com.jalnoren.bbmodule.utils.common.BBUmeng;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class BBUmengUpdateManager {

    private BBUmengUpdateManager() {

    }

    /**
     * The JVM creates INSTANCE when this holder class first loads, which happens on the first
     * getInstance call.
     */
    private static class BBUmengHolder {
        private static final BBUmengUpdateManager INSTANCE = new BBUmengUpdateManager();
    }

    public static synchronized BBUmengUpdateManager getInstance() {
        return BBUmengHolder.INSTANCE;
    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException.
     */
    public void requestUrl(final Context context, String appkey, String channel,
                           final BBUmeng listener) {
        PluginUmengUpdate.getUpdateInfo(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // When either value is null, nothing is reported and the response is not ignored.
                if (listener != null && updateInfo != null) {
                    listener.getUrlInfo(updateInfo.path);
                    // 忽略本次更新
                    UmengUpdateAgent.ignoreUpdate(context, updateInfo);
                }
            }
        }, appkey, channel, (Activity) context);

    }
}
