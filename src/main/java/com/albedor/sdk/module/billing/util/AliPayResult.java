package com.albedor.sdk.module.billing.util;

import java.util.Map;

/**
 * The result map that Alipay's payV2 returns: "resultStatus" ("9000" paid, "6001" cancelled by
 * the user) and "result".
 */
public class AliPayResult {
    private String resultStatus;
    private String result;

    public AliPayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
