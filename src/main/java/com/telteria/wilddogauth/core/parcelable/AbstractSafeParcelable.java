package com.telteria.wilddogauth.core.parcelable;

/**
 * Offers a default implementation for {@link #describeContents()} of SafeParcelable.
 *
 */
public abstract class AbstractSafeParcelable implements SafeParcelable {
    @Override
    public final int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }
}
