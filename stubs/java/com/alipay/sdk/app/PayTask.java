/*
 * Stand-in for Alipay's PayTask: payV2 hands the signed order info to Alipay, blocks until the
 * user leaves the payment screen and returns the result map ("resultStatus", "result", "memo").
 * No Alipay account can pay here, so the answer is always unpaid: the user cancelled ("6001").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
