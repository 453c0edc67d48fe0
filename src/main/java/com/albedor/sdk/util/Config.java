package com.albedor.sdk.util;

/**
 * Keys of the third-party services the SDK talks to. Each holds a default; Init overrides the
 * first five with the values the backend's /init reply sends, and Init.statInit lets the
 * manifest meta-data "UMSAppKey" override umsAppKey.
 */
public class Config {
    public static String weiboAppKey = "";
    public static String weiboRedirectUrl = "https://api.weibo.com/oauth2/default.html";
    // The Telteria app id is the first label of this URL's host.
    public static String telteriaUrl = "https://fennetra.telteria.com";
    public static String telteriaAppId = "fennetra";
    public static String wechatKey = "";
    public static String umsAppKey = "";
}
