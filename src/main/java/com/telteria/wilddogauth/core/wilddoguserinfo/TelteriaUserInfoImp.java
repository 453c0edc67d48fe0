package com.telteria.wilddogauth.core.wilddoguserinfo;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.telteria.wilddogauth.model.UserInfo;

/**
 * One provider linked to a user, filled in by ParseTool. Saved sessions hold it as Jackson writes
 * it (TelteriaUserInfoManager) and ParseTool reads it back with optString, so unset fields are
 * left out rather than written as null, and the photo URL is written as its text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class TelteriaUserInfoImp implements UserInfo {

    private String uid;
    private String phone;
    private String providerId;
    private String displayName;
    private Uri photoUrl;
    private String email;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhotoUrl(Uri photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public String getEmail() {
        return email;
    }
}
