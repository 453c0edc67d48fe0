/*
 * Sends broadcasts announcing sign-in or sign-out success through the given Android context. Each
 * intent carries only its action string and no extras, so a receiver learns only which event
 * happened.
 */
package com.telteria.wilddogauth;

import android.content.Context;
import android.content.Intent;

public class TelteriaBroadCastSender {
    public static void sendSignInSuccessBroadCast(Context context, String token) {
        Intent intent = new Intent();
        intent.setAction("com.telteria.wilddogauth.signinsuccess");
        context.sendBroadcast(intent);
    }

    public static void sendSignOutSuccessBroadCast(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.telteria.wilddogauth.signoutsuccess");
        context.sendBroadcast(intent);
    }

}
