/*
 * Replaces VideoView's aspect-keeping measure with the size the parent offers: getDefaultSize
 * gives the spec size under EXACTLY or AT_MOST, and 0 when the spec is unspecified.
 */
package com.jalnoren.common.wiget;

import android.content.Context;

/**
 * 铺满父布局的 BBVideoView.
 */
public class BBFullScreenVideoView extends BBVideoView {

    public BBFullScreenVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
