/*
 * QQ identity-provider entry: a localized name from string resources, the id "qq" and its button
 * layout. A provider list uses these to show the option and identify it.
 */
package com.albedor.sdk.wdauth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;

import com.albedor.sdk.R;

public class QQProvider implements IIdpProvider {

    /**
     * This is request code 4. It is distinct from the email (2), phone (3), Weibo (5) and Weixin
     * (6) codes, so a result carrying it can be matched to this provider.
     */
    public final static int RC_QQ_FLOW = 4;
    private Activity mActivity;

    public QQProvider(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.idp_name_qq);
    }

    @Override
    public String getProviderId() {
        return "qq";
    }

    @Override
    @LayoutRes
    public int getButtonLayout() {
        return R.layout.wd_provider_btn_qq;
    }

    @Override
    public void startLogin(Activity activity, boolean isRegist) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void setAuthenticationCallback(IdpCallback callback) {

    }
}
