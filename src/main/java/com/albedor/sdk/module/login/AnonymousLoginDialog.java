package com.albedor.sdk.module.login;

import android.content.Context;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;

/**
 * Shows a "signing in as guest" dialog while AnonymousLogin runs; the login's outcome goes
 * straight to the listener, and the caller closes the dialog with stop().
 */
public class AnonymousLoginDialog {
    private final SpotsDialog m_dialog;
    private final AnonymousLogin m_login = new AnonymousLogin();

    public AnonymousLoginDialog(Context context) {
        m_dialog = new SpotsDialog(context, context.getString(R.string.anonymous_login_tips));
    }

    public void start(ILoginUserListener cb) {
        m_dialog.show();
        m_login.login(cb);
    }

    /**
     * Stops a login still running (its listener then gets onInterrupt) and closes the dialog.
     */
    public void stop() {
        m_login.stop();
        m_dialog.dismiss();
    }
}
