/*
 * Sends a Google Play purchase to the pay server for verification. It posts the original purchase
 * JSON, its signature, and the price in micros with its currency code, along with app, channel,
 * device and account fields. When result is ok, the listener gets onSuccess. Otherwise it gets
 * onFaild with an error code and the two flags isHasAlredy and isNeedReportToServer, whose values
 * depend on which failure occurred.
 */
package com.albedor.sdk.module.billing.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.Account;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.User;
import com.albedor.sdk.i.IHttpListener;
import com.albedor.sdk.util.DeviceUtil;
import com.albedor.sdk.util.HostUtil;
import com.albedor.sdk.util.Storage;
import com.albedor.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class SendToServer {

    public interface iListener {
        void onSuccess();
        void onFaild(int errno, boolean isHasAlredy, boolean isNeedReportToServer);
    }

    public static void gpWork(
            String orijson,
            String signature,
            String priceAmountMicros,
            String priceCurrencyCode,
            final iListener listener
    ) {
        StringBuffer sb = new StringBuffer();
        sb.append(HostUtil.getPayHost());
        sb.append("/verify/gp?");
        sb.append(DeviceUtil.urlComParameters());
        sb.append("&");
        sb.append(User.getInstance().getCommonUrlParams());

        Map<String,String> params = new HashMap<>();
        params.put("appid", String.valueOf(FenneTra.getInstance().getAppId()));
        params.put("channel", FenneTra.getInstance().getChannel());
        String deviceID = Storage.getInstance().getAppData("fragon_device_id");
        params.put("deviceid", deviceID);
        params.put("account", Account.getInstance().getCurrnetAccount());
        params.put("orijson", orijson);
        params.put("signature", signature);
        params.put("priceamountmicros", priceAmountMicros);
        params.put("pricecurrencycode", priceCurrencyCode);

        String url = sb.toString();

        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            public void onSuccess(String req) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = JSON.parseObject(req);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (jsonObj == null) {
                    Logger.d("gen order error");
                    // Unparsable replies, server code 6 and transport errors all set
                    // isNeedReportToServer and clear isHasAlredy.
                    listener.onFaild(6, false, true);
                } else {
                    if (jsonObj.getString("result").equals("ok")) {
                        listener.onSuccess();
                    } else {
                        String code = jsonObj.getString("code");
                        // Server code 6 becomes 8, code 4 becomes 20, and any other code becomes
                        // 19. The last two set isHasAlredy and clear isNeedReportToServer.
                        if (code.equals("6")) {
                            listener.onFaild(8, false, true);
                        } else if (code.equals("4")) {
                            listener.onFaild(20, true, false);
                        } else {
                            listener.onFaild(19, true, false);
                        }
                    }
                }
            }

            public void onError() {
                listener.onFaild(7, false, true);
            }
        }, params);
    }
}
