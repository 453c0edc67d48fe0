/*
 * Weixin identity-provider entry with a localized name, the id "weixin" and a button layout for
 * listing it. Its startLogin opens WeixinAuthActivity for a result under request code 6.
 */
package com.albedor.sdk.wdauth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;

import com.albedor.sdk.R;
import com.albedor.sdk.wdauth.WeixinAuthActivity;

public class WeixinProvider implements IIdpProvider {

    /**
     * Value 6 comes back as requestCode in the calling activity's onActivityResult when
     * WeixinAuthActivity returns. It differs from codes 2 through 5.
     */
    public final static int RC_WEIXIN_FLOW = 6;
    private Activity mActivity;

    public WeixinProvider(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.idp_name_weixin);
    }

    @Override
    public String getProviderId() {
        return "weixin";
    }

    @Override
    @LayoutRes
    public int getButtonLayout() {
        return R.layout.wd_provider_btn_weixin;
    }

    @Override
    public void startLogin(Activity activity, boolean isRegist) {
        // isRegist is not read, so login and registration share one screen.
        activity.startActivityForResult(new Intent(activity, WeixinAuthActivity.class), RC_WEIXIN_FLOW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void setAuthenticationCallback(IdpCallback callback) {

    }
}
