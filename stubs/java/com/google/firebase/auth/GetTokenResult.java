/*
 * Stand-in for GetTokenResult (com.google.firebase.auth): the ID token FirebaseUser.getIdToken
 * hands back.
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
