/*
 * Performs the backend handshake that finishes SDK startup, plus the separate UmsAgent setup. init
 * first resolves the device IP, then afterIpInit posts device and app details to the host's /init
 * endpoint. On the first run the reply supplies the device id, country and default account type to
 * store; on any run it may supply third-party keys for Config and the "pay" array of SKUs. After
 * the SKUs are built, Pay and the WeChat helper are set up and FenneTra.onInitFinish reports
 * success. A parse failure, a missing pay array or an HTTP error reports failure instead. statInit
 * is called earlier from FenneTra and does not depend on the handshake.
 */
package com.albedor.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.i.IHttpListener;
import com.albedor.sdk.module.billing.Sku;
import com.albedor.sdk.thirdparty.FragonWeXinHelper;
import com.albedor.sdk.util.Config;
import com.albedor.sdk.util.DeviceUtil;
import com.albedor.sdk.util.HostUtil;
import com.albedor.sdk.util.Storage;
import com.albedor.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;
import com.wbtech.ums.UmsAgent;

import java.util.HashMap;
import java.util.Map;

public class Init {

    /**
     * The init request carries the IP, so it is only built once checkIp has finished.
     */
    public static void init() {
        //check ip first
            DeviceUtil.checkIp(new DeviceUtil.IIpInitListener() {
                @Override
                public void onFinish() {
                    afterIpInit();
                }
            });
    }

    public static void afterIpInit(){
        // A null device id means this device has never completed init; that decides both the
        // request fields and which values are stored from the reply.
        final String deviceID = Storage.getInstance().getAppData("fragon_device_id");
        final String accountType = Storage.getInstance().getAppData("fragon_account_type");
        StringBuffer sb = new StringBuffer();

        sb.append(HostUtil.getHost());
        sb.append("/init?");
        sb.append(DeviceUtil.urlComParameters());
        String url = sb.toString();
        Map<String, String> params = new HashMap<>();
        String ip = DeviceUtil.getIp();

        params.put("ip",ip);
        params.put("appid", String.valueOf(FenneTra.getInstance().getAppId()));
        String deviceType = DeviceUtil.deviceType();
        params.put("devicetype", deviceType);
        boolean isSupportGoogle = DeviceUtil.isSupportGoogleService(FenneTra.getInstance().getContext());
        params.put("supportgoogle",isSupportGoogle?"1":"0");
        // First run sends a locally generated id with newdevice "1"; the server's deviceid from
        // the reply is what gets stored.
        if (deviceID == null) {
            String id = DeviceUtil.getSimpleUniqueId();
            params.put("deviceid",id);
            params.put("newdevice", "1");
        } else {
            params.put("deviceid",deviceID);
            params.put("newdevice", "0");
        }


        //make post request
        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String req) {
                // A reply that is not JSON is caught here and leaves jsonObj null, which ends init
                // as a failure.
                JSONObject jsonObj = null;
                try {
                    jsonObj = JSON.parseObject(req);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (jsonObj == null) {
                    Logger.d("init sdk faild!!backend response error!!");
                    FenneTra.getInstance().onInitFinish(false);
                } else {
                    String newDeviceId = jsonObj.getString("deviceid");
                    // String.valueOf on a missing fromcn yields the text "null"; a value of 86
                    // becomes "86".
                    String fromcn = String.valueOf(jsonObj.getInteger("fromcn"));
                    // On first run the device id, country and account type "1" are set with false
                    // and then written once by saveAppData; on later runs only an anonymous
                    // account has its country refreshed.
                    if (deviceID == null) {//first run on this device;
                        Storage.getInstance().setAppData("fragon_device_id",newDeviceId,false);
                        Storage.getInstance().setAppData("fragon_country",fromcn,false);
                        Storage.getInstance().setAppData("fragon_account_type","1",false);
                        Storage.getInstance().saveAppData();
                    } else if (accountType.equals("1")) {
                        Storage.getInstance().setAppData("fragon_country",fromcn,true);
                    }

                    // Each Config value is replaced only when the reply has that key, so absent
                    // keys keep whatever Config already held.
                    String weiboAppKey = jsonObj.getString("weiboappkey");
                    if (weiboAppKey != null) {
                        Config.weiboAppKey = weiboAppKey;
                    }
                    String weiboRedirectUrl = jsonObj.getString("weiboredirecturl");
                    if (weiboRedirectUrl != null) {
                        Config.weiboRedirectUrl = weiboRedirectUrl;
                    }
                    String telteriaUrl = jsonObj.getString("wilddogurl");
                    if (telteriaUrl != null) {
                        Config.telteriaUrl = telteriaUrl;
                    }
                    String wildDogid = jsonObj.getString("wilddogid");
                    if (wildDogid != null) {
                        Config.telteriaAppId = wildDogid;
                    }
                    String base64publickey = jsonObj.getString("base64publickey");

                    String wechatKey = jsonObj.getString("wechatKey");
                    if (wechatKey != null){
                        Config.wechatKey = wechatKey;
                    }

                    // A reply without a pay array fails init even if everything above was read.
                    JSONArray payArray = jsonObj.getJSONArray("pay");
                    if (payArray == null) {
                        FenneTra.getInstance().onInitFinish(false);
                        Logger.d("init faild!! pay config parse error");
                    } else {
                        Map<String,Sku.SkuS> skus = new HashMap<>();
                        // Each entry is parsed again from its string form and keyed by "id"; if
                        // two entries share id "10", the later one replaces the earlier in the
                        // map.
                        for (Object o : payArray) {
                            JSONObject obj = JSON.parseObject(o.toString());
                            String id = obj.getString("id");
                            String skuid = obj.getString("gpskuid");
                            String price = obj.getString("price");
                            String cnprice = obj.getString("cnprice");
                            String currencycode = obj.getString("currencycode");
                            skus.put(id,new Sku.SkuS(id,skuid,price,currencycode,cnprice));
                        }
                        // Pay and the WeChat helper are set up before onInitFinish(true), so they
                        // are ready when the app's success callback runs; base64publickey is
                        // passed even when the reply lacked it.
                        Pay.getInstance().init(FenneTra.getInstance().getContext(),base64publickey, skus,FenneTra.getInstance().isDebug());
                        FragonWeXinHelper.getInstance().init(FenneTra.getInstance().getContext(),Config.wechatKey);
                        FenneTra.getInstance().onInitFinish(true);

                    }



                }
            }

            @Override
            public void onError() {
                Logger.d("init faild!!http error!!");
                FenneTra.getInstance().onInitFinish(false);
            }
        }, params);
    }



    /**
     * Must run after HostUtil.init because it reads the stat host. The UMSAppKey meta-data, when
     * present, replaces the default from Config.
     */
    public static void statInit(Context context, boolean isDebug){
        String packageName = context.getPackageName();
        String umsAppKey = Config.umsAppKey;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            // Manifest meta-data "UMSAppKey" overrides the default key; without meta-data the
            // default stays.
            if (appInfo.metaData != null) {
                umsAppKey = appInfo.metaData.getString("UMSAppKey",umsAppKey);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        UmsAgent.init(context,HostUtil.getStatHost(),umsAppKey);
        // Debug mode turns on UmsAgent debugging at verbose level; otherwise the library defaults
        // stay.
        if (isDebug){
            UmsAgent.setDebugEnabled(true);

            UmsAgent.setDebugLevel(UmsAgent.LogLevel.Verbose);
        }
        UmsAgent.setDefaultReportPolicy(context,  UmsAgent.SendPolicy.POST_INTERVAL);
        UmsAgent.setAutoLocation(false);

    }


}
