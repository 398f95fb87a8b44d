package com.jalnoren.bbmodule.system.jni;

/**
 * 游戏 (Unity) 读取的全局状态.
 */
public class CallNative {
    // 是否由其他应用启动, 游戏通过静态字段读取
    public static boolean globalFromOtherApp = false;

    public static void setGlobalFromOtherApp() {
        globalFromOtherApp = true;
    }
}
