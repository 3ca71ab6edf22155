/*
 * Fades a view over 500 ms and sets its visibility, VISIBLE for fadeIn and INVISIBLE for fadeOut.
 */
package com.obnonor.android.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class AnimUtils {
    public static void fadeIn(View v) {
        fade(v, View.VISIBLE, 0, 3.0f);
    }

    public static void fadeOut(View v) {
        fade(v, View.INVISIBLE, 3.0f, 0);
    }

    private static void fade(View v, int visibility, float fromAlpha, float toAlpha) {
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(500);
        v.startAnimation(anim);
        // Applied at once, without waiting for the animation to end.
        v.setVisibility(visibility);
    }
}
