package net.daum.android.solcalendar.guide;

import android.view.animation.Animation;

/**
 * The end of one icon's pop-up: once the first (Google) icon stands, it shows whether a Google
 * account already syncs.
 */
class GuideAnimationListener implements Animation.AnimationListener {
    private final ImageGuideActivity activity;
    private final int index;

    GuideAnimationListener(ImageGuideActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (index == 0) {
            activity.checkGoogleSync();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
