package com.telteria.wilddogauth.core.result;

/**
 * Result of getToken: the user's id token.
 */
public class GetTokenResult {

    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
