/*
 * Lazily created singleton that keeps plugins keyed by class name. init first registers the
 * AppsFlyer and Firebase singletons, then calls init on each one with the given activity, in
 * HashMap iteration order.
 */
package com.fennetra.plugin;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {
    private Map<String, PluginBase> mPlugins = new HashMap<>();
    private static PluginManager instance = null;

    private PluginManager() {
    }

    public static synchronized PluginManager getInstance() {
        if (null == instance) {
            instance = new PluginManager();
        }
        return instance;
    }

    private void registPlugin() {
        // Because the keys are class names, calling init again overwrites the same two entries,
        // although each plugin's init runs again.
        mPlugins.put(PluginAppsFlyer.class.getName(), PluginAppsFlyer.getInstance());
        mPlugins.put(PluginFirebase.class.getName(), PluginFirebase.getInstance());
    }

    /**
     * 添加插件
     */
    public void init(final Activity activity) {
        registPlugin();
        for (PluginBase plugin : mPlugins.values()) {
            plugin.init(activity);
        }
    }
}
