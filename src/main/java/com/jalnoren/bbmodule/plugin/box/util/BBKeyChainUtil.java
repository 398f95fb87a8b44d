/*
 * Saves a string under a key in the private preferences file NAME, reached through
 * BBApplication.getInstance, so the application must already be created; apply writes to disk in
 * the background.
 */
package com.jalnoren.bbmodule.plugin.box.util;

import android.content.Context;

import com.jalnoren.bbmodule.utils.common.BBApplication;

/**
 * 钥匙串: 把值保存在应用自己的存储中, 页面和应用退出后仍在.
 */
public class BBKeyChainUtil {
    public static final String NAME = "bb_keychain";

    public static void setKeyChain(String key, String value) {
        BBApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
