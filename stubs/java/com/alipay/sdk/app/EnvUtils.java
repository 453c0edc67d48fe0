/*
 * Stand-in for Alipay's EnvUtils: picks the environment (online or sandbox) the pay calls go to.
 * The PayTask stand-in reaches no environment, so the choice is taken and not kept.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        SANDBOX
    }

    public static void setEnv(EnvEnum env) {
    }
}
