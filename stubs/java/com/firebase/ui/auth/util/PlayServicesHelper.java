/*
 * Stand-in for FirebaseUI's PlayServicesHelper: asks Google Play services (GoogleApiAvailability,
 * from the served play-services-base) whether they are usable; if not, shows their error dialog,
 * which lets the user install or update them, and answers false.
 */
package com.firebase.ui.auth.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesHelper {

    public static boolean makePlayServicesAvailable(Activity activity, int requestCode,
                                                    DialogInterface.OnCancelListener cancelListener) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        if (code == ConnectionResult.SUCCESS) {
            return true;
        }
        Dialog errorDialog = availability.getErrorDialog(activity, code, requestCode, cancelListener);
        if (errorDialog != null) {
            errorDialog.show();
        }
        return false;
    }
}
