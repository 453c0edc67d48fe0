/*
 * Eases progress through two square-root halves, fast at both ends and slowest around 0.5; for
 * example, input 0.125 gives 0.25.
 */
package com.albedor.sdk.module.loading;

import android.view.animation.Interpolator;

/**
 * 动画内插
 */
public class HesitateInterpolator implements Interpolator {
    private static double POW = 0.5;
    @Override
    public float getInterpolation(float input) {
        return (input < 0.5 ? (float)Math.pow((input * 2), POW) * 0.5f : (float)Math.pow((1 - input)*2, POW) * -0.5f + 1);
    }
}
