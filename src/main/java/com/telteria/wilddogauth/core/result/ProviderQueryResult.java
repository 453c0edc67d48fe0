package com.telteria.wilddogauth.core.result;

import java.util.List;

/**
 * Result of fetchProvidersForEmail: the provider ids the e-mail can sign in with.
 */
public interface ProviderQueryResult {

    List<String> getProviders();
}
