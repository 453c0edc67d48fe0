package com.telteria.wilddogauth.cache;

/**
 * Keeps the saved session (a JSON string) per app id and session key.
 */
public interface CredentialStore {

    String loadCredential(String appId, String sessionId);

    boolean storeCredential(String appId, String sessionId, String credential);

    boolean clearCredential(String appId, String sessionId);
}
