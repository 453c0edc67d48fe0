/*
 * Runs an in-app purchase through a cashier screen and Alipay, using one shared instance that
 * holds the state of the current purchase. init stores the context and the server SKU map. pay
 * records the goods id, description, custom order id and listener, then opens CashierActivity with
 * the formatted price. The cashier then calls back into payWithType or payCancel. For Alipay,
 * payWithAlipay fetches order info from the server, alipay runs the Alipay SDK payment on a worker
 * thread, and the result comes back through mHandler, which finishes the cashier and notifies the
 * listener. Each pay call overwrites these fields, so only one purchase can be tracked at a time.
 */
package com.albedor.sdk.module.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.albedor.sdk.Pay;
import com.albedor.sdk.module.billing.ui.CashierActivity;
import com.albedor.sdk.module.billing.util.AliPayResult;
import com.albedor.sdk.module.billing.util.GenOrder;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.ui.FSnackbar;
import com.orhanobut.logger.Logger;

import java.util.Map;

public class OtherPayManager {
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the singleton. handleMessage runs on that thread, which lets the worker thread
     * started in alipay hand its result back.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_ALIPAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // resultStatus "9000" means the payment succeeded
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success the cashier screen is closed, and the listener is fired and
                        // then cleared so it cannot fire a second time.
                        if (mLastCashierActivity != null) {
                            mLastCashierActivity.finish();
                        }
                        if (m_cb != null) {
                            m_cb.onSuccess();
                            m_cb = null;
                        }
                    } else {
                        // On any other status the listener is kept, so the user can try again or
                        // cancel, and payCancel can still report to it.
                        FSnackbar.showSnackbar(mLastCashierActivity, "支付失败", FSnackbar.ERROR);
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };
    @SuppressLint("StaticFieldLeak")
    private static OtherPayManager m_instance=null;
    /**
     * SKU details from the server, keyed by goods id. getPrice reads this map without a null
     * check, so init must run before pay.
     */
    private Map<String, Sku.SkuS> mSkuFromServers;
    private IBillingListener m_cb;
    private CashierActivity mLastCashierActivity;
    private Context mContext;
    private String m_customOrderId;
    private String m_lastGoodsId;
    private String m_desc;

    /**
     * Message code set by alipay and matched in mHandler.
     */
    private static final int SDK_ALIPAY_FLAG = 1;
    private static final int SDK_WXPAY_FLAG = 2;

    public static synchronized OtherPayManager getInstance() {
        if (m_instance == null) {
            synchronized (OtherPayManager.class) {
                if (m_instance == null) {
                    m_instance = new OtherPayManager();
                }
            }
        }
        return m_instance;
    }

    private OtherPayManager() {

    }

    public void init(
            Context context,
            String _publicKey,
            Map<String, Sku.SkuS> Skus,
            boolean isDebug) {
        mContext = context;
        mSkuFromServers = Skus;
        Logger.d("other pay mgr init!!");

        if (isDebug) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
    }

    /**
     * Looks up the CNY price for a goods id and prefixes the yuan sign. For example, an mCnPrice
     * of "6" gives "￥6", and an id missing from the map gives an empty string.
     */
    public String getPrice(String id) {
        Sku.SkuS serverSku = mSkuFromServers.get(id);
        return serverSku == null ? "":"￥" + serverSku.getmCnPrice();
    }

    public void pay(
            Context context,
            String id,
            String desc,
            String customOrderId,
            IBillingListener cb) {
        // payWithAlipay and mHandler read these fields later, after the cashier screen calls back,
        // so they must be set before the activity starts.
        m_customOrderId = customOrderId;
        m_lastGoodsId = id;
        m_cb = cb;
        m_desc = desc;

        String price = getPrice(id);

        //open cashier activity
        Intent intent = new Intent(context, CashierActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("price",price);
        bundle.putString("desc",desc);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The context must be the CashierActivity itself, because it is cast and kept so it can be
     * finished and used to show errors. A chargeType that matches neither case does nothing.
     */
    public void payWithType(int chargeType, Context context) {
        mLastCashierActivity = (CashierActivity) context;

        // 2: alipay, 3: wxpay
        switch (chargeType) {
            case Pay.PAY_TYPE_ALIPAY:
                payWithAlipay(context);
                break;
            case Pay.PAY_TYPE_WXPAY:
                payWhitWxpay(context);
                break;
            default:
                break;
        }
    }

    /**
     * Reports code 16 to the pending listener and clears it. Does nothing if the listener was
     * already fired by a success or an earlier cancel.
     */
    public void payCancel() {
        if (m_cb != null) {
            m_cb.onFaild(16);
            m_cb = null;
        }
    }

    private void payWithAlipay(Context context) {

        // The loading dialog is dismissed on either server outcome. On failure only a message is
        // shown on the cashier; the listener is not notified.
        SpotsDialog dialog = new SpotsDialog(context);
        dialog.show();

        GenOrder.alipayOrderInfo(m_lastGoodsId, m_customOrderId, m_desc, new GenOrder.iListener() {
            @Override
            public void onSuccess(String orderInfo) {
                dialog.dismiss();
                alipay(orderInfo, context);
            }

            @Override
            public void onFaild(int errno) {
                dialog.dismiss();
                FSnackbar.showSnackbar(mLastCashierActivity, "初始化失败", FSnackbar.ERROR);
            }
        });
    }

    private void alipay(final String orderInfo, final Context context) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask needs an Activity, so the context passed to payWithType must be one. The
                // result map is handed to mHandler as the message object.
                PayTask alipay = new PayTask((Activity)context);
                Map<String,String> result = alipay.payV2(orderInfo,true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_ALIPAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // run the blocking pay call off the main thread
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void payWhitWxpay(Context context) {
    }

}
