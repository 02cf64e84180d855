/*
 * Invalidates the BriefingImageView on every ValueAnimator update, so the view's drawing runs once
 * per animation frame.
 */
package net.daum.android.solcalendar.briefing;

import android.animation.ValueAnimator;

/**
 * Redraws the bouncing icon at each frame.
 */
class WeatherAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final BriefingImageView view;

    WeatherAnimationListener(BriefingImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.invalidate();
    }
}
