/*
 * Stand-in for Alipay's EnvUtils: picks the environment (online or sandbox) the pay calls go to.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static EnvEnum sEnv = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        sEnv = env;
    }
}
