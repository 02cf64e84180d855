/*
 * Abstract base for a screen's action bar that switches among several modes, each made of a bar
 * view plus an optional extra view, kept in two sparse arrays keyed by mode number. A subclass
 * builds its layout in onCreatedView and registers modes with addActionMode, usually from
 * onViewCreated. An ActionBarController must be attached through onAttech before changeMode runs,
 * because switching asks it whether its menu is mid-change and hands it extra views to show or
 * hide. Switching flips the old bar out and the new one in with two chained animations. User
 * actions go out as integer codes through performAction to the single registered listener.
 */
package net.daum.android.solcalendar.actionbar;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

public abstract class ActionBar {
    private static final String TAG = ActionBar.class.getSimpleName();

    public static final int ACTION_HOME = 4;
    public static final int ACTION_CANCEL = 3;
    public static final int ACTION_DONE = 5;
    public static final int ACTION_ADD_SETTING = 1;
    public static final int ACTION_ADD_EVENT = 2;
    public static final int ACTION_MENU = 6;
    /**
     * Sent from hideExtra once an extra view has finished hiding, with the previous and the
     * current mode as its two arguments.
     */
    public static final int ACTION_MENU_CLOSE = 101;
    private static final int OPEN_ANIMATION_DURATION = 200;

    /**
     * Subclasses number their own action codes above this value; AgendaActionBar starts at 11.
     */
    protected static final int ACTION_LAST = 10;


    public static final int MODE_DEFALUT = 1;
    public static final int MODE_MENU = 2;

    /**
     * Subclass mode numbers start above this value; AgendaActionBar uses 11 for its date selector.
     */
    protected static final int MODE_LAST = 10;

    Context mContext;
    /**
     * Set when a bar flip starts and cleared only after the incoming view's animation ends, so
     * changeMode refuses new switches in between.
     */
    boolean mIsActionBarChanging = false;

    /**
     * Posts the clearing of mIsActionBarChanging so it runs after the animation end callback
     * returns, not inside it.
     */
    Handler mActionbarAnimationHandler = new Handler();

    /**
     * Bar view per mode number; mExtraViews uses the same keys but may have no entry for a given
     * mode.
     */
    final SparseArray<View> mModeViews;
    final SparseArray<View> mExtraViews;

    String[] mTitle;
    /**
     * Stays 0 until the first successful changeMode; with no view registered under 0, that first
     * switch just shows the target view without a flip.
     */
    int mCurrentMode;

    OnActionBarEventListener mOnActionBarEventListener;

    ActionBarController mController;
    public ActionBar(Context context) {
        super();
        mContext = context;
        mModeViews = new SparseArray<View>();
        mExtraViews = new SparseArray<View>();
    }

    public void onAttech(ActionBarController controller) {
        mController = controller;
    }

    /**
     * Clears running animations on every registered view and empties both maps, so modes must be
     * registered again after a later attach.
     */
    public void onDetech(ActionBarController controller) {
        mController = null;
        for (int i = 0; i < mModeViews.size(); i++) {
            int key = mModeViews.keyAt(i);
            View childView = mModeViews.get(key);
            childView.clearAnimation();
        }
        for (int i = 0; i < mExtraViews.size(); i++) {
            int key = mExtraViews.keyAt(i);
            View childView = mExtraViews.get(key);
            childView.clearAnimation();
        }
        mModeViews.clear();
        mExtraViews.clear();
    }

    public abstract View onCreatedView(LayoutInflater inflater, ViewGroup root);
    /**
     * Pushes any title set before the views existed into the freshly built views.
     */
    public void onViewCreated(ViewGroup root, View view) {
        onTitleChange(mTitle);
    }

    public void destroy() {
        mContext = null;
    }

    /**
     * The array is kept so onViewCreated can apply it again if the views are not built yet.
     */
    public void setTitle(String... title){
        mTitle = title;
        onTitleChange(mTitle);
    }

    public abstract void onTitleChange(String... title);

    public void performAction(int actionType, Object... objects) {
        if(mOnActionBarEventListener != null) mOnActionBarEventListener.onAction(actionType, objects);
    }

    public void setOnActionBarEventListener(OnActionBarEventListener lis) {
        mOnActionBarEventListener = lis;
    }

    public ActionBarController getController() {
        return mController;
    }

    public void addActionMode(final int mode, final View view){
        addActionMode(mode, view, null);
    }

    /**
     * Only the first registration for a mode counts; later calls with the same mode are ignored.
     * Views start INVISIBLE so that only changeMode reveals them, and one view may serve several
     * modes.
     */
    public void addActionMode(final int mode, final View view, final View extraView){
        if (mModeViews.get(mode) == null) {
            view.setVisibility(View.INVISIBLE);
            mModeViews.put(mode, view);
            if (extraView != null) {
                extraView.setVisibility(View.INVISIBLE);
                mExtraViews.put(mode, extraView);
            }
        }
    }

    public boolean changeMode(final int mode) {
        return changeMode(mode, true);
    }

    /**
     * Returns false and does nothing when the mode is unregistered, a flip is running or the
     * controller's menu is changing. Choosing the current mode again toggles back to MODE_DEFALUT.
     * Moving between two modes that both have extras first returns to MODE_DEFALUT, then calls
     * itself again once the old extra is hidden. Any other switch flips to the target and shows or
     * hides extras. Example: going from MODE_MENU with its extra to a mode with another extra sets
     * MODE_DEFALUT, and the hide callback then takes the last branch.
     */
    public boolean changeMode(final int mode, final boolean smooth) {
        if (mModeViews.get(mode) == null || isChanging() || getController().isMenuChanging()) {
            return false;
        }

        // Picks the flip direction: leaving the default bar turns one way, returning to it turns
        // the other.
        final boolean isOpen = mCurrentMode == MODE_DEFALUT;
        final View actionbar = mModeViews.get(mCurrentMode);
        final View selfView = mExtraViews.get(mCurrentMode);
        final View targetview = mModeViews.get(mode);
        final View targetExtraView = mExtraViews.get(mode);
        if (mCurrentMode == mode) {
            changeActionModeView(false, actionbar, mModeViews.get(MODE_DEFALUT));
            hideExtra(selfView);

            mCurrentMode = MODE_DEFALUT;
        } else if (selfView != null && targetExtraView != null) {
            changeActionModeView(false, actionbar, mModeViews.get(MODE_DEFALUT));

            // The retry runs from the hide callback, when mCurrentMode is already MODE_DEFALUT, so
            // it lands in the final branch.
            hideExtra(selfView, new Runnable(){
                public void run() {
                    changeMode(mode, smooth);
                }
            });

            mCurrentMode = MODE_DEFALUT;
        } else {
            if (smooth) {
                changeActionModeView(isOpen, actionbar, targetview);

                if (targetExtraView != null) {
                    showExtra(targetExtraView);
                } else if (selfView != null) {
                    hideExtra(selfView);
                }
            } else {
                // Non-smooth switching swaps visibility at once and bypasses the controller, so
                // the extra is never passed to showActionBarExtraView.
                if (actionbar != null) actionbar.setVisibility(View.GONE);
                targetview.setVisibility(View.VISIBLE);

                if (selfView != null) {
                    selfView.setVisibility(View.INVISIBLE);
                }

                if (targetExtraView != null) targetExtraView.setVisibility(View.VISIBLE);
            }

            mCurrentMode = mode;
        }

        return true;
    }


    public int getMode() {
        return mCurrentMode;
    }

    private void showExtra(View extraView) {
        if (extraView != null) {
            extraView.setVisibility(View.VISIBLE);
            getController().showActionBarExtraView(extraView);
        }
    }

    private void hideExtra(View extraView) {
        hideExtra(extraView, null);
    }

    /**
     * Captures the mode before the change so the ACTION_MENU_CLOSE listener receives the old and
     * the new mode.
     */
    private void hideExtra(final View extraView, final Runnable post) {
        if (extraView != null) {
            final int beforeMode = getMode();
            getController().hideActionBarExtraView(extraView, new Runnable() {
                public void run() {
                    // Leaves the view visible if it is the extra of whatever mode is current when
                    // the callback runs.
                    if (mExtraViews.get(mCurrentMode) != extraView) extraView.setVisibility(View.INVISIBLE);
                    performAction(ACTION_MENU_CLOSE, beforeMode, getMode());
                    if (post != null) post.run();
                }
            });
        }
    }

    private boolean isChanging(){
        return mIsActionBarChanging;
    }

    private void changeActionModeView(final boolean isOpen, final View previousView, final View targetView) {
        // When both modes use the same view there is no flip and the changing flag stays unset, so
        // only the extras change.
        if (previousView == targetView) return;
        if (previousView == null) {
            targetView.setVisibility(View.VISIBLE);
            return;
        }

        mIsActionBarChanging = true;

        // Pivot values come from the outgoing view's size; for example, 720 by 96 pixels gives 360
        // and 48, which both animations use.
        int xRotate = previousView.getWidth() / 2;
        int yRotate = previousView.getHeight() / 2;

        final Animation showViewAnimation = new ActionBarFlipAnimation(isOpen ? 90 : -90, 0, xRotate, yRotate);
        showViewAnimation.setDuration(100);
        showViewAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showViewAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mActionbarAnimationHandler.post(new Runnable() {
                    public void run() {
                        mIsActionBarChanging = false;
                    }
                });
            }
        });

        // The hide animation runs first (100 ms, accelerating); its end callback swaps visibility
        // and starts the show animation, so a whole flip lasts about 200 ms.
        Animation hideactionbarAnimation = new ActionBarFlipAnimation(0, isOpen ? -90 : 90, xRotate, yRotate);
        hideactionbarAnimation.setDuration(100);
        hideactionbarAnimation.setInterpolator(new AccelerateInterpolator());
        hideactionbarAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                previousView.setVisibility(View.GONE);
                targetView.setVisibility(View.VISIBLE);
                targetView.startAnimation(showViewAnimation);
            }
        });

        previousView.startAnimation(hideactionbarAnimation);
    }

    /**
     * Receives codes such as ACTION_MENU_CLOSE together with the loose arguments passed to
     * performAction.
     */
    public interface OnActionBarEventListener{
        public void onAction(int actionType, Object... objects);
    }
}
