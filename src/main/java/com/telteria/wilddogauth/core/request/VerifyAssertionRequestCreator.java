/*
 * Parcelable.Creator for VerifyAssertionRequest that also holds the field-by-field write used to
 * serialize one. Writing tags each value with an id from 1 to 10 between ParcelWriter.beginHeader
 * and finishHeader. Reading returns a request built by the no-argument constructor.
 */
package com.telteria.wilddogauth.core.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.telteria.wilddogauth.core.result.ParcelWriter;

public class VerifyAssertionRequestCreator implements Parcelable.Creator<VerifyAssertionRequest> {

    @Override
    public VerifyAssertionRequest createFromParcel(Parcel source) {
        source.dataPosition();
        return new VerifyAssertionRequest();
    }

    @Override
    public VerifyAssertionRequest[] newArray(int size) {
        // Returns an array of the requested length with every slot null.
        return new VerifyAssertionRequest[size];
    }

    static void writeInPracel(VerifyAssertionRequest verifyAssertionRequest, Parcel dest, int flags) {
        // The value from beginHeader is kept and handed to finishHeader after the last field, so
        // all writes between them form one block.
        int beginHeader = ParcelWriter.beginHeader(dest);
        // Ids 1 to 10 fix each field's tag, and renumbering or reordering them changes the parcel
        // layout that readers expect.
        ParcelWriter.writeInt(dest, 1, verifyAssertionRequest.mVersionCode);
        ParcelWriter.writeString(dest, 2, verifyAssertionRequest.getRequestUri(), false);
        ParcelWriter.writeString(dest, 3, verifyAssertionRequest.getIdentifier(), false);
        ParcelWriter.writeString(dest, 4, verifyAssertionRequest.getIdToken(), false);
        ParcelWriter.writeString(dest, 5, verifyAssertionRequest.getAccessToken(), false);
        ParcelWriter.writeString(dest, 6, verifyAssertionRequest.getProviderId(), false);
        ParcelWriter.writeString(dest, 7, verifyAssertionRequest.getEmail(), false);
        ParcelWriter.writeString(dest, 8, verifyAssertionRequest.getPostBody(), false);
        ParcelWriter.writeString(dest, 9, verifyAssertionRequest.getOauthTokenSecret(), false);
        ParcelWriter.writeBoolean(dest,10, verifyAssertionRequest.isReturnSecureToken());
        ParcelWriter.finishHeader(dest, beginHeader);
    }
}
