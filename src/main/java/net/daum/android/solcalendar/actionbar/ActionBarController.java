package net.daum.android.solcalendar.actionbar;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;

/**
 * Owns the window layout of one activity: the content, a layer for the bars' extra views (menu,
 * selectors) and the bar container on top. The last registered bar is the current one; extra
 * views slide down from under the bar.
 */
public class ActionBarController {
    private static final int EXTRA_ANIMATION_DURATION = 250;

    private final Activity mActivity;
    private final FrameLayout mRoot;
    private final FrameLayout mContent;
    private final FrameLayout mExtraLayer;
    private final FrameLayout mBarContainer;
    private final int mBarHeight;
    private final Handler mHandler = new Handler();

    private final ArrayList<ActionBar> mActionBars = new ArrayList<ActionBar>();
    private final ArrayList<View> mBarViews = new ArrayList<View>();
    private View mMenuView;
    private int mChangingCount;

    public ActionBarController(Activity activity) {
        mActivity = activity;
        mBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.calendar_gnb_actionbar_height);

        mRoot = new FrameLayout(activity);
        mContent = new FrameLayout(activity);
        mExtraLayer = new FrameLayout(activity);
        mBarContainer = new FrameLayout(activity);
        mRoot.addView(mContent, new FrameLayout.LayoutParams(-1, -1));
        mRoot.addView(mExtraLayer, new FrameLayout.LayoutParams(-1, -1));
        mRoot.addView(mBarContainer, new FrameLayout.LayoutParams(-1, mBarHeight, Gravity.TOP));
    }

    /**
     * The activity's layout goes in here.
     */
    public ViewGroup getContentContainer() {
        return mContent;
    }

    /**
     * The view the activity passes to Activity.setContentView.
     */
    public View getRootView() {
        return mRoot;
    }

    public void registActionBar(ActionBar actionBar) {
        View view = actionBar.onCreatedView(LayoutInflater.from(mActivity), mBarContainer);
        if (!mBarViews.isEmpty()) mBarViews.get(mBarViews.size() - 1).setVisibility(View.GONE);
        hideMenuView();
        mBarContainer.addView(view, new FrameLayout.LayoutParams(-1, -1));
        mActionBars.add(actionBar);
        mBarViews.add(view);
        updateContentMargin();

        actionBar.onAttech(this);
        actionBar.onViewCreated(mBarContainer, view);
        for (int i = 0; i < actionBar.mExtraViews.size(); i++) {
            attachExtraView(actionBar.mExtraViews.valueAt(i));
        }
        actionBar.changeMode(ActionBar.MODE_DEFALUT, false);
    }

    public void unRegistActionBar(ActionBar actionBar) {
        int index = mActionBars.indexOf(actionBar);
        if (index < 0) return;
        if (index == mActionBars.size() - 1) {
            // Pending slide ends belong to this bar.
            mHandler.removeCallbacksAndMessages(null);
            mChangingCount = 0;
            hideMenuView();
        }
        for (int i = 0; i < actionBar.mExtraViews.size(); i++) {
            View extra = actionBar.mExtraViews.valueAt(i);
            if (extra != mMenuView) mExtraLayer.removeView(extra);
        }
        actionBar.onDetech(this);
        mBarContainer.removeView(mBarViews.remove(index));
        mActionBars.remove(index);
        actionBar.destroy();
        if (!mBarViews.isEmpty()) mBarViews.get(mBarViews.size() - 1).setVisibility(View.VISIBLE);
        updateContentMargin();
    }

    /**
     * Puts a registered bar on top again, e.g. the bar of a pager's current page.
     */
    public void showActionBar(ActionBar actionBar) {
        int index = mActionBars.indexOf(actionBar);
        if (index < 0 || index == mActionBars.size() - 1) return;
        mBarViews.get(mBarViews.size() - 1).setVisibility(View.GONE);
        hideMenuView();
        mActionBars.add(mActionBars.remove(index));
        mBarViews.add(mBarViews.remove(index));
        mBarViews.get(mBarViews.size() - 1).setVisibility(View.VISIBLE);
    }

    public ActionBar getActionBar() {
        return mActionBars.isEmpty() ? null : mActionBars.get(mActionBars.size() - 1);
    }

    public View getActionBarView() {
        return mBarViews.isEmpty() ? null : mBarViews.get(mBarViews.size() - 1);
    }

    public void setActionBarMenuView(ActionBarMenuView menuView) {
        mMenuView = menuView;
    }

    public View getActionBarMenuView() {
        return mMenuView;
    }

    /**
     * True while an extra view slides in or out.
     */
    public boolean isMenuChanging() {
        return mChangingCount > 0;
    }

    public void showActionBarExtraView(View extraView) {
        attachExtraView(extraView);
        extraView.setVisibility(View.VISIBLE);
        slide(extraView, -1f, 0f, null);
    }

    /**
     * afterHidden runs once the slide is over; it decides the view's final visibility.
     */
    public void hideActionBarExtraView(View extraView, Runnable afterHidden) {
        slide(extraView, 0f, -1f, afterHidden);
    }

    public void addViewInDecorView(View view, int width, int height) {
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(width, height));
    }

    public void removeViewInDecorView(View view) {
        ((ViewGroup) mActivity.getWindow().getDecorView()).removeView(view);
    }

    /**
     * Moves an extra view into the layer under the bar. The menu view starts at the top of the
     * window (it pads itself when it has no weather area); the others start below the bar.
     */
    private void attachExtraView(View extraView) {
        if (extraView.getParent() == mExtraLayer) return;
        if (extraView.getParent() != null) ((ViewGroup) extraView.getParent()).removeView(extraView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        params.topMargin = extraView == mMenuView ? 0 : mBarHeight;
        mExtraLayer.addView(extraView, params);
    }

    private void hideMenuView() {
        if (mMenuView != null) {
            mMenuView.clearAnimation();
            mMenuView.setVisibility(View.INVISIBLE);
        }
    }

    private void slide(View view, float fromY, float toY, final Runnable after) {
        mChangingCount++;
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(EXTRA_ANIMATION_DURATION);
        animation.setFillAfter(true);
        view.startAnimation(animation);
        // The end is timed by the handler, so it comes even when the view is not drawn.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChangingCount--;
                if (after != null) after.run();
            }
        }, EXTRA_ANIMATION_DURATION);
    }

    private void updateContentMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        params.topMargin = mActionBars.isEmpty() ? 0 : mBarHeight;
        mContent.setLayoutParams(params);
    }
}
