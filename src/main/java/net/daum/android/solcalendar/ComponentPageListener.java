/*
 * Forwards a ViewPager's page selections to ComponentActivity by passing the selected index
 * straight to setMode. Scroll progress and scroll-state changes are ignored.
 */
package net.daum.android.solcalendar;

import android.support.v4.view.ViewPager;

/**
 * Switches ComponentActivity's mode to the page the user swiped to.
 */
class ComponentPageListener implements ViewPager.OnPageChangeListener {
    private final ComponentActivity activity;

    ComponentPageListener(ComponentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // The page index is used as the mode value itself, so the pager's page order must match
        // the activity's mode numbering.
        activity.setMode(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
