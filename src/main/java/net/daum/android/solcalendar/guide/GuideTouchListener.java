/*
 * One instance acts as the scroll container's touch listener, its gesture detector's listener and
 * the guide buttons' click listener. onTouch records the page under the finger at touch down and
 * passes each event to the detector. On release it snaps to the nearest page, unless onFling has
 * already moved one page in the fling's direction. The crossfade alpha is stored on the activity,
 * where the background loader also reads it.
 */
package net.daum.android.solcalendar.guide;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.authenticator.AuthenticatorActivity;

/**
 * The guide's touches and clicks: a drag or fling ends on a whole page, the background fades from
 * the colour image to the blurred one as the pages scroll, reaching the sync page starts its
 * animation; the sync icons start their account set-up, skip and register leave the guide.
 */
class GuideTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, View.OnClickListener {
    /**
     * Pages are numbered 0 to 2, and reaching page 1 starts the icon animations.
     */
    private static final int LAST_PAGE = 2;

    private final ImageGuideActivity activity;
    private boolean flung;
    private int startPage;

    GuideTouchListener(ImageGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            flung = false;
            // This is the page under the finger at touch down, which a fling moves away from. For
            // example, a scroll of 1.4 screen widths rounds to page 1.
            startPage = Math.round(v.getScrollX() / (float) activity.screenWidth);
        }
        // The detector may call onFling here, which sets flung before the release check below.
        activity.gestureDetector.onTouchEvent(event);
        crossFade(v.getScrollX());
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!flung) {
                // Snaps to the nearest page: a scroll of 0.6 screen widths rounds to page 1.
                showPage(Math.round(v.getScrollX() / (float) activity.screenWidth));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A negative x velocity is a leftward swipe, which moves to the next page.
        showPage(velocityX < 0 ? startPage + 1 : startPage - 1);
        flung = true;
        return true;
    }

    private void showPage(int page) {
        // The page is clamped, so a fling past either end stays on page 0 or page 2.
        page = Math.max(0, Math.min(LAST_PAGE, page));
        activity.scrollContainer.smoothScrollTo(page * activity.screenWidth, 0);
        // The alpha jumps to the target page's value at once, while smoothScrollTo is still
        // animating the scroll.
        crossFade(page * activity.screenWidth);
        if (page == 1) {
            activity.startAnimations();
        }
    }

    private void crossFade(int scrollX) {
        // The alpha is 0 on page 0 and 1 from page 1 onward; for example, half a screen width of
        // scroll gives 0.5.
        activity.alpha = Math.max(0f, Math.min(1f, scrollX / (float) activity.screenWidth));
        activity.colorImage.setAlpha(1f - activity.alpha);
        activity.blurImage.setAlpha(activity.alpha);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.skip) {
            activity.goToCalendar();
        } else if (id == R.id.register_event) {
            activity.goToTutorial();
        } else if (v.getTag() instanceof String) {
            // Sync icons carry their account type in the tag, and their view id is reused as the
            // request code.
            startSync((String) v.getTag(), id);
        }
    }

    private void startSync(String type, int requestCode) {
        if ("Google".equals(type)) {
            activity.hasGoogleAccountCheck();
            activity.showAccountConfirm(activity.googleAccounts, type, requestCode);
        } else if ("Exchange".equals(type)) {
            activity.showAccountConfirm(activity.otherAccounts.toArray(), type, requestCode);
        } else if ("QQ".equals(type)) {
            activity.showAccountConfirm(activity.qqAccounts.toArray(), type, requestCode);
        } else if ("139\u90ae\u7bb1".equals(type)) {
            activity.showAccountConfirm(activity.mail139Accounts.toArray(), type, requestCode);
        } else {
            // Account types without a list open the add-account screen, and its result comes back
            // under the same request code.
            activity.startActivityForResult(AuthenticatorActivity.createIntentAsNewAccount(activity, type), requestCode);
        }
    }
}
