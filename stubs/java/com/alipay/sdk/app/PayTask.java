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
    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (mActivity == null || orderInfo == null || orderInfo.isEmpty()) {
            // Alipay's answer for an order it cannot read.
            result.put("resultStatus", "4000");
            result.put("memo", "订单支付失败");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
        }
        result.put("result", "");
        return result;
    }
}
