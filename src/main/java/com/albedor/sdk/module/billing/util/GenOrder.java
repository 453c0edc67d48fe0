/*
 * Asks the pay server to create an order and returns the result to a listener. Both methods build
 * the URL from the pay host, an endpoint path, and the shared device and user query parameters.
 * They post app, channel, device, SKU, custom order id, charge type and account as form fields,
 * then parse the JSON reply with fastjson. work returns the server's order id for a given charge
 * type. alipayOrderInfo always sends the Alipay charge type plus the description, and returns the
 * order info string that OtherPayManager passes to the Alipay SDK.
 */
package com.albedor.sdk.module.billing.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.Account;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.Pay;
import com.albedor.sdk.User;
import com.albedor.sdk.i.IHttpListener;
import com.albedor.sdk.util.DeviceUtil;
import com.albedor.sdk.util.HostUtil;
import com.albedor.sdk.util.Storage;
import com.albedor.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class GenOrder {

    /**
     * Callback pair for both requests. The success string is whatever the relevant reply field
     * holds. The failure codes are 6 for an unparsable reply, 7 for a transport error and 8 when
     * result is not ok.
     */
    public interface iListener {
        void onSuccess(String orderInfo);
        void onFaild(int errno);
    }

    public static void work(
            String skuSid,
            String customOrderId,
            int chargeType,
            final iListener listener
            ) {
        // The device parameters come first and the user parameters are joined after an ampersand,
        // so the endpoint path must end with a question mark.
        StringBuffer sb = new StringBuffer();
        sb.append(HostUtil.getPayHost());
        sb.append("/id/index?");
        sb.append(DeviceUtil.urlComParameters());
        sb.append("&");
        sb.append(User.getInstance().getCommonUrlParams());

        String url = sb.toString();

        Map<String,String> params = new HashMap<>();
        params.put("appid", String.valueOf(FenneTra.getInstance().getAppId()));
        params.put("channel", FenneTra.getInstance().getChannel());
        // The device id is the value saved in app storage under this key, not a value from
        // DeviceUtil.
        String deviceID = Storage.getInstance().getAppData("fragon_device_id");
        params.put("deviceid", deviceID);
        params.put("devicetype", DeviceUtil.deviceType());
        params.put("skusid", skuSid);
        params.put("customorderid", customOrderId);
        params.put("chargetype", String.valueOf(chargeType));
        params.put("account", Account.getInstance().getCurrnetAccount());

        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            public void onSuccess(String req) {
                JSONObject jsonObj = null;
                // A parse exception is printed and leaves jsonObj null, which is then reported as
                // code 6.
                try {
                    jsonObj = JSON.parseObject(req);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (jsonObj == null) {
                    Logger.d("gen order error");
                    listener.onFaild(6);
                } else {
                    // Only the exact string ok counts as success; any other result value is
                    // reported as code 8.
                    if (jsonObj.getString("result").equals("ok")) {
                        String order = jsonObj.getString("orderid");
                        listener.onSuccess(order);
                    } else {
                        listener.onFaild(8);
                    }
                }
            }

            public void onError() {
                listener.onFaild(7);
            }
        }, params);
    }

    public static void alipayOrderInfo(
            String skuSid,
            String customOrderId,
            String desc,
            final iListener listener
    ) {
        StringBuffer sb = new StringBuffer();
        sb.append(HostUtil.getPayHost());
        sb.append("/alipaysandbox/orderinfo?");
        sb.append(DeviceUtil.urlComParameters());
        sb.append("&");
        sb.append(User.getInstance().getCommonUrlParams());

        String url = sb.toString();

        Map<String,String> params = new HashMap<>();
        params.put("appid", String.valueOf(FenneTra.getInstance().getAppId()));
        params.put("channel", FenneTra.getInstance().getChannel());
        String deviceID = Storage.getInstance().getAppData("fragon_device_id");
        params.put("deviceid", deviceID);
        params.put("devicetype", DeviceUtil.deviceType());
        params.put("skusid", skuSid);
        params.put("customorderid", customOrderId);
        // 2: alipay
        params.put("chargetype", String.valueOf(Pay.PAY_TYPE_ALIPAY));
        params.put("account", Account.getInstance().getCurrnetAccount());
        // The description is sent as both body and subject.
        params.put("body", desc);
        params.put("subject", desc);

        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            public void onSuccess(String req) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = JSON.parseObject(req);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (jsonObj == null) {
                    Logger.d("gen alipay orderinfo error");
                    listener.onFaild(6);
                } else {
                    if (jsonObj.getString("result").equals("ok")) {
                        // Returns the orderinfo field rather than orderid, because this string is
                        // what PayTask.payV2 receives in OtherPayManager.
                        String order = jsonObj.getString("orderinfo");
                        listener.onSuccess(order);
                    } else {
                        listener.onFaild(8);
                    }
                }
            }

            public void onError() {
                listener.onFaild(7);
            }
        }, params);
    }
}
