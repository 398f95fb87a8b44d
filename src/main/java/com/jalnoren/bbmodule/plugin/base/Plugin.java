/*
 * Abstract base for a plugin hosted by the game's activity: the host hands it the activity and
 * three sets of sizes (design, screen, and the game view's margins and size), which subclasses
 * read from the protected fields. The host then drives it through load, the logic hooks and
 * unload. Only load and unload must be written; every other hook does nothing unless overridden.
 */
package com.jalnoren.bbmodule.plugin.base;

import android.app.Activity;
import android.content.Intent;

/**
 * 插件基类: Main 通过反射创建插件, 设置分辨率后 load(), 并把生命周期转发给它.
 */
public abstract class Plugin {
    protected Activity activity;
    // 设计分辨率
    protected int baseWidth;
    protected int baseHeight;
    // 屏幕分辨率
    protected int screenWidth;
    protected int screenHeight;
    // 游戏View的布局参数
    protected int gameTopMargin;
    protected int gameLeftMargin;
    protected int gameWidth;
    protected int gameHeight;

    /**
     * The fields stay null or 0 until the host calls the matching setter, and nothing here checks
     * that it has.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBaseResolution(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    public void setScreenResolution(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setGameResolution(int topMargin, int leftMargin, int width, int height) {
        gameTopMargin = topMargin;
        gameLeftMargin = leftMargin;
        gameWidth = width;
        gameHeight = height;
    }

    public abstract void load();

    public abstract void unload();

    public void pauseLogic() {
    }

    public void resumeLogic() {
    }

    public void stopLogic() {
    }

    public void destoryLogic() {
    }

    public void doActionScreenOn() {
    }

    public void doActionScreenOff() {
    }

    public void doActionUserPresent() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
