/*
 * Resolves a resource ID by name and type in the app's own package; getIdentifier returns 0 when
 * nothing matches.
 */
package com.jalnoren.bbmodule.utils;

import android.content.Context;

/**
 * 按名字查找应用自己的资源.
 */
public class BBResources {
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
