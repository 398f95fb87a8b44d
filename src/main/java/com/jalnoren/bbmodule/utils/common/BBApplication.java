/*
 * Application that publishes itself through a static instance in onCreate, so getInstance is null
 * until the platform has created it. It also keeps a stack of the activities pushed by addActivity
 * and stores the base and screen sizes given to its setters.
 */
package com.jalnoren.bbmodule.utils.common;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import java.util.Stack;

/**
 * 应用的 Application: 保存 Activity 栈与分辨率.
 */
public class BBApplication extends Application {
    private static BBApplication instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();
    private int baseWidth;
    private int baseHeight;
    private int screenWidth;
    private int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BBApplication getInstance() {
        return instance;
    }

    // 将 Activity 压入栈中
    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    // 隐藏导航栏
    public static void hideNavigation(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again; FULLSCREEN
        // also hides the status bar.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void setBaseResolution(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    public void setScreenResolution(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Reads the width live from the activity's display metrics rather than the stored screenWidth,
     * and returns it as text, e.g. "1920".
     */
    public String getScreenWidth(Activity activity) {
        return String.valueOf(activity.getResources().getDisplayMetrics().widthPixels);
    }
}
