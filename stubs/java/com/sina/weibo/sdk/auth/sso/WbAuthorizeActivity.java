/*
 * Stand-in for the Weibo app's authorisation screen that the Weibo SDK opens: a plain screen that
 * names the asking app and the scope, with an Authorize button. Authorize answers RESULT_OK with a
 * new access token (valid 30 days) and this device's Weibo uid (made once and kept); back answers
 * RESULT_CANCELED.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

/**
 * Authorize answers with a random 32-hex-digit token, an expiry 30 days ahead in epoch
 * milliseconds, and a ten-digit uid (1000000000 to 9999999999) drawn once and kept in private
 * preferences, whereas Weibo assigns uids on its servers.
 */
public class WbAuthorizeActivity extends Activity {
    static final String EXTRA_APP_KEY = "app_key";
    static final String EXTRA_SCOPE = "scope";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_UID = "uid";
    static final String EXTRA_EXPIRES_AT = "expires_at";

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Weibo: app " + getIntent().getStringExtra(EXTRA_APP_KEY)
                + " asks for " + getIntent().getStringExtra(EXTRA_SCOPE));
        root.addView(text);
        Button authorize = new Button(this);
        authorize.setId(android.R.id.button1);
        authorize.setText("Authorize");
        authorize.setOnClickListener(v -> authorize());
        root.addView(authorize);
        setContentView(root);
    }

    private void authorize() {
        Intent data = new Intent()
                .putExtra(EXTRA_ACCESS_TOKEN, hex(16))
                .putExtra(EXTRA_UID, uid())
                .putExtra(EXTRA_EXPIRES_AT, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        setResult(RESULT_OK, data);
        finish();
    }

    private String uid() {
        SharedPreferences prefs = getSharedPreferences("standin_weibo", MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + (RANDOM.nextLong() >>> 1) % 9000000000L);
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
