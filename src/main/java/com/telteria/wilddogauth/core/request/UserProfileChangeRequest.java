/*
 * Describes a requested change to a user's display name and photo URI, assembled through Builder
 * and written to a Parcel after a leading version code. Builder stores either a value or, for an
 * empty name or null URI, a flag in its place. build fixes the version at 1, and the constructor
 * parses the photo string back into a Uri.
 */
package com.telteria.wilddogauth.core.request;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telteria.wilddogauth.core.creator.UserProfileChangeRequestCreator;
import com.telteria.wilddogauth.core.parcelable.AbstractSafeParcelable;

public class UserProfileChangeRequest extends AbstractSafeParcelable {
    /**
     * Android looks up this static CREATOR field when it recreates the request from a Parcel.
     */
    public static final Parcelable.Creator<UserProfileChangeRequest> CREATOR = new UserProfileChangeRequestCreator();

    public final int mVersionCode;

    /**
     * True only when the matching Builder setter received an empty or null value; a field that was
     * never set also has a null value, but its flag stays false.
     */
    private boolean isPhotoUriEmpty;
    private boolean isDisplayNameEmpty;

    private String displayName;
    private Uri photoUri;
    private String strPhotoUri;

    UserProfileChangeRequest(int versionCode, String displayName, String photoUri, boolean isDisplayNameEmpty, boolean isPhotoUriEmpty)
    {
        this.mVersionCode = versionCode;
        this.displayName = displayName;
        this.strPhotoUri = photoUri;
        this.isDisplayNameEmpty = isDisplayNameEmpty;
        this.isPhotoUriEmpty = isPhotoUriEmpty;

        // A null or empty string maps to a null Uri, so getPhotoUri returns null both for "" and
        // for a missing photo.
        this.photoUri = TextUtils.isEmpty(photoUri) ? null : Uri.parse(photoUri);

    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mVersionCode);

        // Both strings always follow the version int; an empty-flagged or absent one is written
        // as null, which writeString marks, so a reader can tell which is which.
        dest.writeString(isDisplayNameEmpty ? null : displayName);
        dest.writeString(isPhotoUriEmpty || photoUri == null ? null : photoUri.toString());
    }

    public static class Builder {

        private String displayName;    // Never touch this value unless setDisplayName is called.
        private Uri photoUri;

        private boolean isPhotoUriEmpty;
        private boolean isDisplayNameEmpty;

        /**
         * An empty or null name only raises isDisplayNameEmpty, and displayName keeps whatever an
         * earlier call stored.
         */
        public Builder setDisplayName(String name) {
            if (TextUtils.isEmpty(name))
            {
                isDisplayNameEmpty = true;
            }

            else
            displayName = name;

            return this;
        }

        /**
         * A null uri only raises isPhotoUriEmpty and leaves any earlier photoUri in place.
         */
        public Builder setPhotoUri(Uri uri) {
            if (uri == null)
            {
                isPhotoUriEmpty = true;
            }
            else
            photoUri = uri;

            return this;
        }

        public UserProfileChangeRequest build() {

            // writeToParcel emits version code 1 first; the Uri is turned into a string here and
            // parsed again by the constructor.
            return new UserProfileChangeRequest(1,displayName,photoUri== null ? null:photoUri.toString(),isDisplayNameEmpty,isPhotoUriEmpty);
        }
    }
}
