/*
 * Parcelable.Creator that UserProfileChangeRequest exposes as its CREATOR field, which Android
 * uses to rebuild single requests and request arrays from a Parcel.
 */
package com.telteria.wilddogauth.core.creator;

import android.os.Parcel;
import android.os.Parcelable;

import com.telteria.wilddogauth.core.request.UserProfileChangeRequest;

public class UserProfileChangeRequestCreator implements Parcelable.Creator<UserProfileChangeRequest> {
    @Override
    public UserProfileChangeRequest createFromParcel(Parcel source) {

        return null;
    }

    @Override
    public UserProfileChangeRequest[] newArray(int size) {
        return new UserProfileChangeRequest[0];
    }
}
