package com.telteria.wilddogauth.core.result;

import com.telteria.wilddogauth.model.TelteriaUser;

/**
 * Result of a sign-in, sign-up or link: the signed-in user.
 */
public interface AuthResult {

    TelteriaUser getTelteriaUser();
}
