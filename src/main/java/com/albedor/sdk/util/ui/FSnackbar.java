/*
 * Shows a top snackbar over an Activity's content view, with white text and a background colour
 * chosen by prompt type. The overloads that take a resource id resolve it to a string first, and
 * those without a duration use LENGTH_LONG; every overload ends in the four-argument String
 * version.
 */
package com.albedor.sdk.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.R;
import com.androidadvance.topsnackbar.TSnackbar;

public class FSnackbar {
    /**
     * Duration values are passed straight through to TSnackbar.make.
     */
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;
    public static final int LENGTH_INDEFINITE  = -2;


    /**
     * Prompt types; any other value leaves the library's default background in place.
     */
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int WARNING = 3;
    private static final int Color_Success = Color.parseColor("#31c27c");
    private static final int Color_Error = Color.parseColor("#ff0000");
    private static final int Color_Warning = Color.parseColor("#f0633d");

    public static void showSnackbar(Context context, int message, int PromptType){
        String str = context.getString(message);
        showSnackbar(context, str, LENGTH_LONG, PromptType);
    }

    public static void showSnackbar(Context context, int message, int duration, int PromptType){
        String str = context.getString(message);
        showSnackbar(context, str, duration, PromptType);
    }

    public static void showSnackbar(Context context, String message, int PromptType){
        showSnackbar(context, message, LENGTH_LONG, PromptType);
    }

    public static void showSnackbar(Context context, String message, int duration, int PromptType){
        // The context must be an Activity, or this cast throws ClassCastException; the snackbar is
        // attached to the window's android.R.id.content view.
        TSnackbar snackbar = TSnackbar.make(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content), message, duration);
        View snackbarView = snackbar.getView();
        if (PromptType == SUCCESS) {
            snackbarView.setBackgroundColor(Color_Success);
        } else if (PromptType == ERROR) {
            snackbarView.setBackgroundColor(Color_Error);
        } else if (PromptType == WARNING) {
            snackbarView.setBackgroundColor(Color_Warning);
        }
        // Looked up by the library's own text id, so the message is forced to white whatever the
        // background.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
