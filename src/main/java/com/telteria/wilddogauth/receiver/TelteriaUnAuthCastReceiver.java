/*
 * Listens for a broadcast whose action marks an expired auth token and responds by signing the
 * user out through the auth manager.
 */
package com.telteria.wilddogauth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteria.wilddogauth.TelteriaAuthManager;

/**
 * Signs the user out when the auth token has expired.
 */
public class TelteriaUnAuthCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the literal keeps a null action from throwing, so intents with no or
        // other actions are ignored.
        if ("com.telteria.auth.tokenexpired".equals(intent.getAction())) {
            TelteriaAuthManager.getInstance();
            TelteriaAuthManager.signOut(false);
        }
    }
}
