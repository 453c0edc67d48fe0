/*
 * Broadcast receiver that starts the service intent from PushService.getIntent for every broadcast
 * it receives, limiting that intent to this app's package.
 */
package com.fennetra.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    public PushReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        //start service
        Intent currIntent = PushService.getIntent();

        currIntent.setPackage(context.getPackageName());
        context.startService(currIntent);
    }
}
