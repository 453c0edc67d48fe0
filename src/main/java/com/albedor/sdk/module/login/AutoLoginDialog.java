package com.albedor.sdk.module.login;

import android.content.Context;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;

/**
 * Shows a "signing in" dialog while AutoLogin signs in again with the stored provider ("2"
 * Firebase, "3" Telteria) and then with the backend; the outcome goes straight to the listener,
 * and the caller closes the dialog with stop().
 */
public class AutoLoginDialog {
    private final SpotsDialog m_dialog;
    private final AutoLogin m_login = new AutoLogin();

    public AutoLoginDialog(Context context) {
        m_dialog = new SpotsDialog(context, context.getString(R.string.auto_login_tips));
    }

    public void start(ILoginUserListener cb, String lastAccountType) {
        m_dialog.show();
        m_login.login(cb, lastAccountType);
    }

    /**
     * Stops a login still running (its listener then gets onInterrupt) and closes the dialog.
     */
    public void stop() {
        m_login.stop();
        m_dialog.dismiss();
    }
}
