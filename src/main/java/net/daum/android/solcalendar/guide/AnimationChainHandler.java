package net.daum.android.solcalendar.guide;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationSet;

/**
 * Pops up the guide's sync icons one by one: message i starts animation i on icon i.
 */
class AnimationChainHandler extends Handler {
    private final ImageGuideActivity activity;
    private final AnimationSet[] animations;

    AnimationChainHandler(ImageGuideActivity activity, AnimationSet... animations) {
        this.activity = activity;
        this.animations = animations;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what < animations.length && msg.what < activity.syncIconLayout.getChildCount()) {
            activity.syncIconLayout.getChildAt(msg.what).startAnimation(animations[msg.what]);
        }
    }
}
