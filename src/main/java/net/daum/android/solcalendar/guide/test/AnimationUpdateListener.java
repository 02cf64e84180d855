/*
 * Forwards each value step of an animator to the test view as a redraw request.
 */
package net.daum.android.solcalendar.guide.test;

import android.animation.ValueAnimator;

/**
 * Redraws the test view on each animation step.
 */
class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final AnimationLoading.MyAnimationView view;

    AnimationUpdateListener(AnimationLoading.MyAnimationView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // invalidate only schedules a later redraw and does not draw at once.
        view.invalidate();
    }
}
