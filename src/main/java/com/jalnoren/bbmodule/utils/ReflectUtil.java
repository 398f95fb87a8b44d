/*
 * Creates an object from a class name by reflection.
 */
package com.jalnoren.bbmodule.utils;

/**
 * 反射工具.
 */
public class ReflectUtil {

    /**
     * 按类名创建对象, 失败时返回 null.
     */
    public static Object newInstance(String className) {
        try {
            // Needs a public no-argument constructor; otherwise an exception lands in the catch.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
