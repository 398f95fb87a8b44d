/*
 * Decodes a resource into a Bitmap with default options; BitmapFactory returns null when the data
 * cannot be decoded.
 */
package com.jalnoren.bbmodule.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具.
 */
public class BitmapUtil {
    public static Bitmap getBitmapFromResId(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
