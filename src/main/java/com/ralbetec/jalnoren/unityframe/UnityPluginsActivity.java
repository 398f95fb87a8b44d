/*
 * Unity player activity holding plugins by class name. LinkedHashMap keeps insertion order,
 * getPlugins hands out the live map, and getPlugin gives null for an unknown name.
 */
package com.ralbetec.jalnoren.unityframe;

import com.jalnoren.bbmodule.plugin.base.Plugin;
import com.unity3d.player.UnityPlayerActivity;

import java.util.LinkedHashMap;

/**
 * Unity 主界面的插件容器: 已加载的插件按类名保存, 保持加载顺序.
 */
public class UnityPluginsActivity extends UnityPlayerActivity {
    private final LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();

    public LinkedHashMap<String, Plugin> getPlugins() {
        return plugins;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }
}
