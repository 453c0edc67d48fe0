/*
 * Stand-in for AppsFlyer's conversion-data callback interface
 * (com.appsflyer.AppsFlyerConversionListener), with the four callbacks PluginAppsFlyer implements.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
