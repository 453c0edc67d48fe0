/*
 * Stand-in for AppsFlyer's in-app event names (com.appsflyer.AFInAppEventType), the two that
 * PluginAppsFlyer sends.
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String LEVEL_ACHIEVED = "af_level_achieved";
    public static final String PURCHASE = "af_purchase";
}
