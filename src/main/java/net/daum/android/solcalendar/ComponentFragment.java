package net.daum.android.solcalendar;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.app.ActivityCallback;
import net.daum.android.solcalendar.app.BaseCalendarFragment;

/**
 * A page of ComponentActivity (EventFragment, TaskFragment). The activity asks the current page
 * before it finishes, hands it the touches first and its activity results, and refreshes every
 * page when it resumes.
 */
public abstract class ComponentFragment extends BaseCalendarFragment implements ActivityCallback {

    @Override
    public boolean interceptFinish() {
        return false;
    }

    @Override
    public boolean interceptTouchEvent(ViewPager pager, MotionEvent ev) {
        return false;
    }

    @Override
    public void refresh() {
    }

    /**
     * The bar shown while this page is the current one.
     */
    public ActionBar getPageActionBar() {
        return getActionBar();
    }
}
