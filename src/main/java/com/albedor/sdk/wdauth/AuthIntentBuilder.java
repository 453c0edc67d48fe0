package com.albedor.sdk.wdauth;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties used to configure the drop-in authentication flow.
 */
public class AuthIntentBuilder implements Parcelable {
    /**
     * Defaults: no logo, no providers, credentials and hints on, register panel off.
     */
    public AuthIntentBuilder() {
        mLogo = NO_LOGO;
        mProviders = new ArrayList<>();
        mEnableCredentials = true;
        mEnableHints = true;
        mRegist = false;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; changing one side
     * without the other corrupts every later field.
     */
    protected AuthIntentBuilder(Parcel in) {
        mLogo = in.readInt();
        mProviders = in.createStringArrayList();
        mTosUrl = in.readString();
        mPrivacyPolicyUrl = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        mEnableCredentials = in.readByte() != 0;
        mEnableHints = in.readByte() != 0;
        mRegist = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mLogo);
        dest.writeStringList(mProviders);
        dest.writeString(mTosUrl);
        dest.writeString(mPrivacyPolicyUrl);
        dest.writeByte((byte) (mEnableCredentials ? 1 : 0));
        dest.writeByte((byte) (mEnableHints ? 1 : 0));
        dest.writeByte((byte) (mRegist ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AuthIntentBuilder> CREATOR = new Parcelable.Creator<AuthIntentBuilder>() {
        @Override
        public AuthIntentBuilder createFromParcel(Parcel in) {
            return new AuthIntentBuilder(in);
        }

        @Override
        public AuthIntentBuilder[] newArray(int size) {
            return new AuthIntentBuilder[size];
        }
    };

    /**
     * Integer resource ID to be used as the full app logo. If this is NO_LOGO, then the
     * logo view is hidden.
     */
    @DrawableRes
    int mLogo;

    /**
     * Providers that were passed to setAvailableProviders.
     */
    List<String> mProviders;

    /**
     * URL to Terms of Service of the service, or null if they were not
     * provided.
     */
    String mTosUrl;

    /**
     * URL to Privacy Policy of the service, or null if they were not provided.
     */
    String mPrivacyPolicyUrl;

    /**
     * Carried through the parcel; nothing here reads it.
     */
    boolean mEnableCredentials;

    boolean mEnableHints;

    /**
     * Email login enter in Regist status
     */
    boolean mRegist;

    /**
     * Logo value meaning no logo is shown.
     */
    public static final int NO_LOGO = -1;

    public AuthIntentBuilder setLogo(@DrawableRes int logo) {
        mLogo = logo;
        return this;
    }

    public int getLogo() {
        return mLogo;
    }

    public AuthIntentBuilder setTosUrl(@Nullable String tosUrl) {
        mTosUrl = tosUrl;
        return this;
    }

    public AuthIntentBuilder setPrivacyPolicyUrl(@Nullable String privacyPolicyUrl) {
        mPrivacyPolicyUrl = privacyPolicyUrl;
        return this;
    }


    /**
     * Configures the available identity providers for the flow.
     *
     * @param idpConfigs configurations of the various identity providers
     */
    public AuthIntentBuilder setAvailableProviders(@NonNull List<String> idpConfigs) {
        // Replaces rather than appends to earlier providers. Duplicates within one call throw, and
        // the providers added before the duplicate stay in the list.
        mProviders.clear();

        for (String config : idpConfigs) {
            if (mProviders.contains(config)) {
                throw new IllegalArgumentException(
                        "Each provider can only be set once. " + config + " was set twice.");
            }

            mProviders.add(config);
        }

        return this;
    }

    public List<String> getProviders() {
        return mProviders;
    }

    public boolean isRegist() {
        return mRegist;
    }

    /**
     * Loading Regist panel in the first time
     *
     * @param is is in regist status ?
     */
    public AuthIntentBuilder setIsRegist(boolean is) {
        mRegist = is;
        return this;
    }

    /**
     * Builds the {@link Intent} that starts the sign-in screen.
     * Falls back to email sign in when no provider was set.
     */
    @CallSuper
    public Intent build(Context context) {
        // The "password" value equals AuthUI.EMAIL_PROVIDER, so an empty list yields the email
        // screen only. This mutates the builder, so the default persists on reuse.
        if (mProviders.isEmpty()) {
            mProviders.add("password");
        }

        // The application context is passed, so the activity is started outside an activity
        // context.
        return MainActivity.createIntent(context.getApplicationContext(), this);
    }
}
