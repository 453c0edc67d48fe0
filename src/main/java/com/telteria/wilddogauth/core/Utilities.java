package com.telteria.wilddogauth.core;

import android.text.TextUtils;

import java.util.Map;

/**
 * Argument checks and small helpers of the auth client.
 */
public class Utilities {

    private Utilities() {
    }

    public static void emptyStringWithReason(String str, String reason) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(reason);
        }
    }

    public static void validationObjectRefrence(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    public static void nullPointerException(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * @return str, once it is checked to be neither null nor empty
     */
    public static String validationStringEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return str;
    }

    public static String validationStringNotEmpty(String str, String message) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(message);
        }
        return str;
    }

    /**
     * The value under key when it is of the given type, otherwise null.
     */
    public static <T> T getOrNull(Map map, String key, Class<T> type) {
        Object value = map.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
