/*
 * Reads a public static field of Const by name and casts it. Any lookup failure is printed and
 * becomes null, which the typed getters turn into null, false or 0.
 */
package com.jalnoren.bbmodule.utils.frameworkutils;

/**
 * 按名字读取框架 Const 的静态属性 (工具库不直接依赖框架).
 */
public class ReflectFrameworkConstUtil {
    private static final String CONST_CLASS = "com.ralbetec.framework.constant.Const";

    private static Object getStaticProperty(String name) {
        try {
            return Class.forName(CONST_CLASS).getField(name).get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getStaticPropertyS_S(String name) {
        return (String) getStaticProperty(name);
    }

    public static boolean getStaticPropertyB_S(String name) {
        Object value = getStaticProperty(name);
        // For example, SCREEN_PROTRAIT set to false gives false, and an unknown name also gives
        // false; a field of another type throws ClassCastException.
        return value != null && (Boolean) value;
    }

    public static int getStaticPropertyI_S(String name) {
        Object value = getStaticProperty(name);
        return value == null ? 0 : (Integer) value;
    }
}
