package com.telteria.wilddogcore.utils;

import android.net.Uri;
import android.text.TextUtils;

public class TelteriaAppUtil {

    private TelteriaAppUtil() {
    }

    /**
     * The app id is the first label of the sync URL's host, e.g. "https://w123.telteria.com"
     * names "w123". A bare id without scheme is returned as given.
     */
    public static String getAppId(String syncUrl) {
        if (TextUtils.isEmpty(syncUrl)) {
            throw new IllegalArgumentException("The syncUrl can't be empty !");
        }
        String host = Uri.parse(syncUrl).getHost();
        if (TextUtils.isEmpty(host)) {
            return syncUrl;
        }
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }
}
