package com.bravano.vvportal.scroll;

import android.view.animation.Interpolator;

/**
 * Eases a page scroll out: fast at first, slowing to the end.
 */
public class ScrollInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * t * t * t + 1.0f;
    }
}
