package com.telteria.wilddogauth.core.parcelable;

import android.os.Parcelable;

/**
 * Marks a parcelable that has been optimized to be safe and identifiable when passed between two
 * different version of the same library in heterogeneous APK installations. Field names and types
 * are removed, replaced by a per-structure version number and placeholders for per-field length.
 * Each field is thus identified based on a combination of structure id, version, offset and
 * length. To keep classes consistent across different library versions, field offsets must remain
 * fix, so shuffling fields around will break compatibility. Deleting a field is possible by
 * tombstoning all previous fields to render them obsolete and always reserve the previous space.
 * Swapping implementations is only possible in a smart way by providing pseudo storage objects to
 * all involved implementations.
 *
 */
public interface SafeParcelable extends Parcelable {

    /**
     * The tag used to indicate that a string parameter should be null. Useful for transmission over
     * the wire, where we may have issues transmitting literal null values.
     */
    public static final String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
