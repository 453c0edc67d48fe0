/*
 * Profile getters shared by a user and each of its provider entries.
 */
package com.telteria.wilddogauth.model;

import android.net.Uri;

public interface UserInfo {

    String getUid();

    String getPhone();

    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();

    String getEmail();
}
