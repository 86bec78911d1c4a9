/*
 * Remaps animation progress with two square-root halves that climb steeply, level off at 0.5, then
 * climb steeply to 1.
 */
package com.app.phlebio.helper;

import android.view.animation.Interpolator;

public class HesitateInterpolator implements Interpolator {
    private static double POW = 0.5;

    @Override
    public float getInterpolation(float input) {
        if (input < 0.5) {
            return 0.5f * (float) Math.pow((input * 2.0), POW);
        } else {
            // Mirror of the first half: input 0.75 gives 1 - 0.5*sqrt(0.5) ≈ 0.646, and input 1
            // gives exactly 1.
            return 0.5f * (float) Math.pow(((1 - input) * 2.0), POW) * (-1) + 1;
        }
    }
}
