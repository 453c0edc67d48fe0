/*
 * Input checks: null or empty text fails both. An e-mail must fully match Android's EMAIL_ADDRESS
 * pattern, and a phone number must fully match PHONE_PATTERN.
 */
package com.albedor.sdk.wdauth;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class Util
{
    /**
     * Mainland mobile numbers: 11 digits starting with 1.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    public static boolean isEmailValid(String email)
    {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneValid(String phone)
    {
        return !TextUtils.isEmpty(phone) && PHONE_PATTERN.matcher(phone).matches();
    }
}
