package net.daum.android.solcalendar.guide;

/**
 * Starts the guide's sync icon animation (once the guide has been shown a moment).
 */
class StartAnimationTask implements Runnable {
    private final ImageGuideActivity activity;

    StartAnimationTask(ImageGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.startAnimations();
        }
    }
}
