package com.albedor.sdk.util;

/**
 * Base URLs of the game's backend (callers append the path, e.g. "/init") and of the statistics
 * server.
 */
public class HostUtil {
    private static final String HOST = "https://sdk.fennetra.com";
    private static final String ACCOUNT_HOST = "https://account.fennetra.com";
    private static final String PAY_HOST = "https://pay.fennetra.com";
    private static final String STAT_HOST = "https://stat.fennetra.com";

    /**
     * The hosts are the same for every app id; the app id goes in each URL's query string.
     */
    public static void init(int appId) {
    }

    public static String getHost() {
        return HOST;
    }

    public static String getAccountHost() {
        return ACCOUNT_HOST;
    }

    public static String getPayHost() {
        return PAY_HOST;
    }

    public static String getStatHost() {
        return STAT_HOST;
    }
}
