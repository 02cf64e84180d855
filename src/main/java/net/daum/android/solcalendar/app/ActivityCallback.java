package net.daum.android.solcalendar.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * What a paged host activity asks of its current page before acting itself.
 */
public interface ActivityCallback {
    /** True when the page handled the finish request (e.g. it asked to save first). */
    boolean interceptFinish();

    /** True when the page keeps this touch from the pager. */
    boolean interceptTouchEvent(ViewPager pager, MotionEvent ev);

    void refresh();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
