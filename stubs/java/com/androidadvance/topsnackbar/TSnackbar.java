/*
 * Stand-in for TSnackbar (com.androidadvance.topsnackbar), a snackbar shown at the top of the
 * screen: a coloured bar with one message TextView (R.id.snackbar_text) laid over the top of the
 * content, one bar at a time, removed after its duration.
 */
package com.androidadvance.topsnackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TSnackbar {
    private static final int LENGTH_INDEFINITE = -2;
    private static final int LENGTH_SHORT = -1;
    private static final int LENGTH_LONG = 0;

    private static TSnackbar sShown;

    private final ViewGroup mParent;
    private final FrameLayout mView;
    private final int mDuration;
    private final Runnable mDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TSnackbar(ViewGroup parent, String text, int duration) {
        mParent = parent;
        mDuration = duration;
        mView = new FrameLayout(parent.getContext());
        TextView message = new TextView(parent.getContext());
        message.setId(R.id.snackbar_text);
        message.setText(text);
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        message.setPadding(pad, pad, pad, pad);
        mView.addView(message);
    }

    /** The bar goes into the nearest FrameLayout at or above the given view (the content view). */
    public static TSnackbar make(View view, String text, int duration) {
        View v = view;
        while (!(v instanceof FrameLayout)) {
            if (!(v.getParent() instanceof View)) {
                throw new IllegalArgumentException("No suitable parent found from the given view.");
            }
            v = (View) v.getParent();
        }
        return new TSnackbar((ViewGroup) v, text, duration);
    }

    public View getView() {
        return mView;
    }

    public void show() {
        if (sShown != null) {
            sShown.dismiss();
        }
        sShown = this;
        mParent.addView(mView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (mDuration != LENGTH_INDEFINITE) {
            long ms = mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration;
            mView.postDelayed(mDismiss, ms);
        }
    }

    private void dismiss() {
        mView.removeCallbacks(mDismiss);
        mParent.removeView(mView);
        if (sShown == this) {
            sShown = null;
        }
    }
}
