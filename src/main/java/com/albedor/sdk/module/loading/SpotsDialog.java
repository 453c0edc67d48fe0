/*
 * Builds a loading dialog entirely in code. onCreate lays out the message above a track holding
 * SPOT_COUNT dots parked off its left edge. onStart gives each dot its own endlessly repeating
 * animator, started SPOT_DELAY_MS later than the one before, and onStop cancels them all.
 * setMessage works before or after the views exist: the text is kept in m_message and copied into
 * the TextView once it is built.
 */
package com.albedor.sdk.module.loading;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albedor.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The loading dialog: a message over a row of dots that run across a track one after another,
 * slowing in the middle (HesitateInterpolator). Not cancelable by the user; the code that shows
 * it dismisses it.
 */
public class SpotsDialog extends AlertDialog {
    private static final int SPOT_COUNT = 5;
    private static final int SPOT_SIZE_DP = 8;
    private static final int TRACK_WIDTH_DP = 160;
    private static final int PADDING_DP = 20;
    /**
     * Length of one pass of a dot across the track.
     */
    private static final long DURATION_MS = 1500;
    /**
     * Dot i waits i × 150 ms, so with 5 dots the last one starts 600 ms after the first. The delay
     * applies only before the first pass, and since every dot has the same duration the gaps
     * persist across repeats.
     */
    private static final long SPOT_DELAY_MS = 150;

    /**
     * Held so that text set before onCreate still reaches the TextView at creation.
     */
    private CharSequence m_message;
    private TextView m_messageView = null;
    /**
     * Filled in createContent, read by startAnimation. onStart always follows onCreate, so this
     * array is set by then.
     */
    private View[] m_spots = null;
    private int m_spotSize;
    private int m_trackWidth;
    /**
     * Tracks the running animators so onStop can cancel them, and is cleared there so a later
     * onStart does not pile up old ones.
     */
    private final List<Animator> m_animators = new ArrayList<>();

    public SpotsDialog(Context context) {
        this(context, context.getString(R.string.loading));
    }

    public SpotsDialog(Context context, String message) {
        super(context);
        m_message = message;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An INFINITE animator runs until it is cancelled, which is why onStop must pair with
        // this.
        startAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAnimation();
    }

    @Override
    public void setMessage(CharSequence message) {
        m_message = message;
        // Null until onCreate has run; until then the text lives only in m_message and is applied
        // when the view is built.
        if (m_messageView != null) {
            m_messageView.setText(message);
        }
    }

    private View createContent() {
        Context context = getContext();
        // dp values become pixels by multiplying by density and truncating; at density 2.0 the
        // spot is 16 px, the track 320 px and the padding 40 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (PADDING_DP * density);
        m_spotSize = (int) (SPOT_SIZE_DP * density);
        m_trackWidth = (int) (TRACK_WIDTH_DP * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        m_messageView = new TextView(context);
        m_messageView.setGravity(Gravity.CENTER);
        m_messageView.setText(m_message);
        root.addView(m_messageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // the track clips the dots, so they come in at its left edge and leave at its right
        FrameLayout track = new FrameLayout(context);
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(m_trackWidth, m_spotSize);
        trackParams.topMargin = padding;
        root.addView(track, trackParams);

        m_spots = new View[SPOT_COUNT];
        for (int i = 0; i < SPOT_COUNT; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // The dots take the TextView's current text color, so they follow the dialog's theme.
            dot.setColor(m_messageView.getCurrentTextColor());
            View spot = new View(context);
            spot.setBackground(dot);
            // Parked one spot-width left of the clipped track, so a dot stays hidden until its
            // delayed animator starts.
            spot.setTranslationX(-m_spotSize);
            track.addView(spot, new FrameLayout.LayoutParams(m_spotSize, m_spotSize));
            m_spots[i] = spot;
        }
        return root;
    }

    private void startAnimation() {
        for (int i = 0; i < m_spots.length; i++) {
            // Running from -m_spotSize to m_trackWidth (e.g. -16 to 320 px at density 2.0) lets
            // each dot enter wholly from the left and leave wholly to the right.
            ObjectAnimator animator = ObjectAnimator.ofFloat(m_spots[i], View.TRANSLATION_X, -m_spotSize, m_trackWidth);
            animator.setDuration(DURATION_MS);
            animator.setStartDelay(i * SPOT_DELAY_MS);
            animator.setInterpolator(new HesitateInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
            m_animators.add(animator);
        }
    }

    private void stopAnimation() {
        for (Animator animator : m_animators) {
            animator.cancel();
        }
        // Emptied so the next onStart starts from a clean list.
        m_animators.clear();
    }
}
