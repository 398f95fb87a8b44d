/*
 * Fixes the order in which subclasses' hooks run: orientation is requested and handlerBefore runs
 * before getContentView builds the view, and handlerAfter runs once the view is set. finish calls
 * handlerExit before finishing, so it runs on every explicit finish, including the default back
 * handling, but not when the system destroys the activity without finish.
 */
package com.jalnoren.common.wiget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 页面基类: 设置方向, handlerBefore, 显示 getContentView, handlerAfter; 关闭时 handlerExit.
 */
public abstract class BBThirdFrameworkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenOrientation();
        handlerBefore();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(getContentView(params));
        handlerAfter();
    }

    @Override
    public void finish() {
        handlerExit();
        super.finish();
    }

    public abstract View getContentView(LinearLayout.LayoutParams params);

    public abstract void setScreenOrientation();

    public abstract void handlerBefore();

    public abstract void handlerAfter();

    public abstract void handlerExit();
}
