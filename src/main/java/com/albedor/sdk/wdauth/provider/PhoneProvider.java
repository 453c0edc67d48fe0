/*
 * Phone-number sign-in option. It supplies a localized name, the provider id "phone" and a button
 * layout. It starts the phone login or phone registration screen for a result under request code
 * 3, which the host activity's onActivityResult can match.
 */
package com.albedor.sdk.wdauth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;

import com.albedor.sdk.R;

public class PhoneProvider implements IProvider {

    /**
     * Both phone screens share this code. It is distinct from codes 2, 4, 5 and 6 used by the
     * other providers, so a result's code alone identifies the flow.
     */
    public final static int RC_PHONE_FLOW = 3;
    private Activity mActivity;

    public PhoneProvider(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.fui_provider_name_phone);
    }

    @Override
    public String getProviderId() {
        return "phone";
    }

    @Override
    @LayoutRes
    public int getButtonLayout() {
        return R.layout.wd_provider_btn_phone;
    }

    @Override
    public void startLogin(Activity activity, boolean isRegist) {
        // isRegist chooses RegistActivity over LoginActivity, both from the phone package. The
        // result goes back to the activity given as the argument.
        if(!isRegist)
            activity.startActivityForResult(new Intent(activity, com.albedor.sdk.wdauth.phone.LoginActivity.class), PhoneProvider.RC_PHONE_FLOW);
        else
            activity.startActivityForResult(new Intent(activity, com.albedor.sdk.wdauth.phone.RegistActivity.class), PhoneProvider.RC_PHONE_FLOW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
