/*
 * Framework settings as public static fields: some are fixed in source, the rest are filled by
 * init from the launching activity. init scales the design size to fit the screen while keeping
 * its aspect, centres it, and reads the channel meta-data and the launchFlag extra. The computed
 * sizes stay 0 until init runs.
 */
package com.ralbetec.framework.constant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * 框架的设置. 插件通过 ReflectFrameworkConstUtil 按名字读取.
 */
public class Const {
    // Main 按顺序加载的插件
    public static String[] PLUGIN_NAMES = {
            "com.jalnoren.bbmodule.plugin.googleanalytics.PluginGoogleAnalytics"};
    // Google Analytics 跟踪 ID (填入游戏自己的)
    public static String TRACKING_ID = "UA-00000000-1";
    // 是否竖屏
    public static boolean SCREEN_PROTRAIT = false;
    // 是否关闭屏幕旋转
    public static boolean CLOSE_SCREEN_ROTATE = false;
    // A005 渠道的屏幕超时 (毫秒)
    public static int SETTING_TIMEOUT = 10 * 60 * 1000;
    // SharedPreferences 中的暂停标记
    public static String GAME_IS_ON_PAUSE = "GAME_IS_ON_PAUSE";
    // 游戏设计分辨率
    public static int BASE_WIDTH = 960;
    public static int BASE_HEIGHT = 540;

    // 以下由 init 填写
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int GAMEVIEW_TOP_MARGIN;
    public static int GAMEVIEW_LEFT_MARGIN;
    public static int GAMEVIEW_WIDTH;
    public static int GAMEVIEW_HEIGHT;
    public static String UMENG_CHANNEL = "";
    // 是否由其他应用启动
    public static boolean LUNCHGLAG = false;

    public static void init(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;
        // 设计分辨率等比缩放到屏幕内并居中
        float scale = Math.min((float) SCREEN_WIDTH / BASE_WIDTH, (float) SCREEN_HEIGHT / BASE_HEIGHT);
        GAMEVIEW_WIDTH = Math.round(BASE_WIDTH * scale);
        GAMEVIEW_HEIGHT = Math.round(BASE_HEIGHT * scale);
        GAMEVIEW_LEFT_MARGIN = (SCREEN_WIDTH - GAMEVIEW_WIDTH) / 2;
        GAMEVIEW_TOP_MARGIN = (SCREEN_HEIGHT - GAMEVIEW_HEIGHT) / 2;
        try {
            UMENG_CHANNEL = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // False when the launching intent has no such extra.
        LUNCHGLAG = activity.getIntent().getBooleanExtra("launchFlag", false);
    }
}
