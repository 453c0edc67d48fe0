/*
 * Stand-in for IdpResponse (FirebaseUI, com.firebase.ui.auth): what the sign-in screen hands back
 * in its result Intent: an error code (0 when the sign-in worked, the only kind the stand-in screen
 * returns; backing out returns none).
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {
    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final int mErrorCode;

    IdpResponse(int errorCode) {
        mErrorCode = errorCode;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        return (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
