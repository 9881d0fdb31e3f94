package com.mirira.happysongs.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Button press feedback: the view shrinks a little and springs back, then the listener hears the end.
 */
public class AnimationUtil {

    public static void playClickAnimation(View view, Context context, Animation.AnimationListener listener) {
        ScaleAnimation animation = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
