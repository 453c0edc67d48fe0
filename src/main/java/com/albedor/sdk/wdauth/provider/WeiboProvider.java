/*
 * Weibo identity-provider entry with a localized name, the id "weibo" and a button layout for
 * listing it. Its startLogin opens WeiboAuthActivity for a result under request code 5.
 */
package com.albedor.sdk.wdauth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;

import com.albedor.sdk.R;
import com.albedor.sdk.wdauth.WeiboAuthActivity;

public class WeiboProvider implements IIdpProvider {

    /**
     * When WeiboAuthActivity finishes, this value arrives as requestCode in the calling activity's
     * onActivityResult. It differs from codes 2, 3, 4 and 6.
     */
    public final static int RC_WEIBO_FLOW = 5;
    private Activity mActivity;

    public WeiboProvider(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.idp_name_weibo);
    }

    @Override
    public String getProviderId() {
        return "weibo";
    }

    @Override
    @LayoutRes
    public int getButtonLayout() {
        return R.layout.wd_provider_btn_weibo;
    }

    @Override
    public void startLogin(Activity activity, boolean isRegist) {
        // isRegist is not read, so login and registration both go through the same screen.
        activity.startActivityForResult(new Intent(activity, WeiboAuthActivity.class), RC_WEIBO_FLOW);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void setAuthenticationCallback(IdpCallback callback) {

    }
}
