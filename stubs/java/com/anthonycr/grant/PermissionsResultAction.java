/*
 * Stand-in for PermissionsResultAction of the grant library (com.anthonycr.grant): the callback
 * that PermissionsManager calls once every permission of one request is granted, or at the first
 * one denied. It keeps the permissions still waiting for an answer.
 */
package com.anthonycr.grant;

import android.content.pm.PackageManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class PermissionsResultAction {
    private final Set<String> mPending = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    void waitFor(Collection<String> permissions) {
        mPending.addAll(permissions);
    }

    /** Takes one answer; returns true when this action has finished (all granted, or one denied). */
    boolean onResult(String permission, int result) {
        if (!mPending.remove(permission)) {
            return false;
        }
        if (result != PackageManager.PERMISSION_GRANTED) {
            mPending.clear();
            onDenied(permission);
            return true;
        }
        if (mPending.isEmpty()) {
            onGranted();
            return true;
        }
        return false;
    }
}
