/*
 * Contract for each sign-in option: a display name, an id string, a button layout resource, login
 * or registration launch, and result forwarding.
 */
package com.albedor.sdk.wdauth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;

public interface IProvider {

    String getName(Context context);

    String getProviderId();

    @LayoutRes
    int getButtonLayout();

    void startLogin(Activity activity, boolean isRegist);

    void onActivityResult(int requestCode, int resultCode, Intent data);

}
