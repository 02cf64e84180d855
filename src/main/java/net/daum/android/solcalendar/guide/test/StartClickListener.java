package net.daum.android.solcalendar.guide.test;

import android.view.View;

/**
 * The test screen's start button: runs the view's animation.
 */
class StartClickListener implements View.OnClickListener {
    private final AnimationLoading.MyAnimationView view;

    StartClickListener(AnimationLoading activity, AnimationLoading.MyAnimationView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.start();
    }
}
