/*
 * Writes booleans and ints to one private preferences file, reopened by get on each call, and
 * reads ints back. The setters use apply, which updates memory at once and the disk later.
 */
package com.jalnoren.bbmodule.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用自己的 SharedPreferences.
 */
public class SharedPreUtil {
    public static final String NAME = "bb_shared_pre";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void setValue(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static int getValueInt(Context context, String key) {
        // A missing key reads as 0; a key holding a boolean throws ClassCastException instead.
        return get(context).getInt(key, 0);
    }
}
