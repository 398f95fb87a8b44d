/*
 * Keeps the activity given to init in a static field; it is null until then, and each call
 * replaces the last.
 */
package com.jalnoren.bbmodule.system.jni;

import android.app.Activity;

/**
 * 平台系统: 保存游戏的主 Activity, 供游戏的平台调用使用.
 */
public class PlatformSystem {
    public static Activity activity;

    public static void init(Activity activity) {
        PlatformSystem.activity = activity;
    }
}
