/*
 * Email sign-in option for the provider list. It supplies a localized name, the provider id
 * "password" and a button layout. It starts either the email login screen or the email
 * registration screen for a result, both under request code 2, so the host activity's
 * onActivityResult can recognise the email flow.
 */
package com.albedor.sdk.wdauth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;

import com.albedor.sdk.R;

public class EmailProvider implements IProvider{

    /**
     * Both email screens use this request code. It differs from the phone (3), QQ (4), Weibo (5)
     * and Weixin (6) codes, so the code alone tells which flow a result belongs to.
     */
    public final static int RC_EMAIL_FLOW = 2;
    private Activity mActivity;

    public EmailProvider(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.fui_provider_name_email);
    }

    @Override
    public String getProviderId() {
        return "password";
    }

    @Override
    @LayoutRes
    public int getButtonLayout() {
        return R.layout.wd_provider_btn_mail;
    }

    @Override
    public void startLogin(Activity activity, boolean isRegist) {
        // When isRegist is false the email LoginActivity opens, and when it is true the email
        // RegistActivity opens. The result is delivered to the activity passed in here.
        if(!isRegist)
            activity.startActivityForResult(new Intent(activity, com.albedor.sdk.wdauth.email.LoginActivity.class), EmailProvider.RC_EMAIL_FLOW);
        else
            activity.startActivityForResult(new Intent(activity, com.albedor.sdk.wdauth.email.RegistActivity.class), EmailProvider.RC_EMAIL_FLOW);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
