package com.albedor.sdk.wdauth;

/**
 * Extra constants that are used to identify extended information that may be placed into an
 * {@link android.content.Intent} in the process of starting an authentication flow.
 */
public class ExtraConstants {
    /**
     * Constant identifying the {@link AuthIntentBuilder} placed inside the
     * {@link android.content.Intent}
     * that starts an authentication flow.
     */
    public static final String EXTRA_PARAMS = "extra_params";
    /**
     * Extra keys carrying email and phone values between the sign-in screens.
     */
    public static final String EXTRA_PARAMS_EMAIL = "extra_params_email";
    public static final String EXTRA_PARAMS_PHONE = "extra_params_phone";
}
