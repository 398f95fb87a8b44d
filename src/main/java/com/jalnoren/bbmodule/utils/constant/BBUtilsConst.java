package com.jalnoren.bbmodule.utils.constant;

import android.content.pm.ActivityInfo;

/**
 * 工具库的全局状态.
 */
public class BBUtilsConst {
    // 是否有来电
    public static boolean isReceivePhone = false;
    // 是否从电话界面返回
    public static boolean isBackFromPhoneDialog = false;
    // 是否从退出对话框返回
    public static boolean isBackFromExitDialog = false;
    // 是否第一次运行
    public static boolean isFirstRun = true;
    // 当前屏幕方向
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
}
