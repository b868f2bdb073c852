/*
 * Provides a fade helper that builds an alpha animation between two opacities over a duration in
 * milliseconds, decelerating toward its end.
 */
package com.beldedex.flip.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class AnimationLib {

    public AnimationLib() {
    }

    public Animation fade(float from, float to, int duration) {
        Animation anim = new AlphaAnimation(from, to);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(duration);
        return anim;
    }

}
