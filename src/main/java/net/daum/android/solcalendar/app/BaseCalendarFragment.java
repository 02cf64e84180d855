package net.daum.android.solcalendar.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.ActionBarController;
import net.daum.android.solcalendar.util.TimeUtils;

/**
 * Base of the panes hosted by a BaseCalendarActivity. Each pane brings its own action bar
 * (onCreateActionBar), shown while the pane's view exists, and joins the screen's
 * CalendarController when it is an EventActionHandler.
 */
public abstract class BaseCalendarFragment extends Fragment {
    /** The date the pane shows; may stay null. */
    protected Calendar mCurrent;

    private ActionBar mActionBar;
    private boolean mActionBarRegistered;
    private boolean mActionBarDestroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the pane can set its title before its view exists.
        mActionBar = onCreateActionBar();
        if (this instanceof CalendarController.EventActionHandler) {
            getController().registerEventHandler((CalendarController.EventActionHandler) this);
        }
    }

    /**
     * Shows the pane's action bar; subclasses call this first and build their own view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBarController controller = getActionBarController();
        if (mActionBarDestroyed) {
            // The bar of an earlier view was destroyed with it.
            mActionBar = onCreateActionBar();
            mActionBarDestroyed = false;
        }
        if (controller != null && mActionBar != null && !mActionBarRegistered) {
            controller.registActionBar(mActionBar);
            mActionBarRegistered = true;
        }
        ((BaseCalendarActivity) getActivity()).mCurrentFragment = this;
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BaseCalendarActivity activity = (BaseCalendarActivity) getActivity();
        if (activity.mCurrentFragment == this) activity.mCurrentFragment = null;
        if (mActionBarRegistered) {
            activity.getActionBarController().unRegistActionBar(mActionBar);
            mActionBarRegistered = false;
            mActionBarDestroyed = true;
        }
    }

    @Override
    public void onDestroy() {
        if (this instanceof CalendarController.EventActionHandler) {
            getController().unregisterEventHandler((CalendarController.EventActionHandler) this);
        }
        super.onDestroy();
    }

    /**
     * Returns the bar for this pane, or null for none.
     */
    public ActionBar onCreateActionBar() {
        return null;
    }

    public ActionBar getActionBar() {
        return mActionBar;
    }

    public void setTitle(String title) {
        if (mActionBar != null) mActionBar.setTitle(title);
    }

    public Calendar getCurrent() {
        return mCurrent;
    }

    public CalendarController getController() {
        return CalendarController.getInstance(getActivity());
    }

    /**
     * Null while the pane is not attached.
     */
    public ActionBarController getActionBarController() {
        BaseCalendarActivity activity = (BaseCalendarActivity) getActivity();
        return activity == null ? null : activity.getActionBarController();
    }

    /**
     * Start of a new one-hour event on the given day: that day at the current hour, in the app's
     * time zone.
     */
    public long getStartTime(long dayMillis) {
        Calendar now = TimeUtils.getTimeWithTimezone(getActivity(), System.currentTimeMillis());
        Calendar start = TimeUtils.getTimeWithTimezone(getActivity(), dayMillis);
        start.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }

    /**
     * Results go to the activity under the plain request code, so the host sees e.g. code 4
     * (quick input) instead of the fragment-tagged one.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true when Back was used by the pane.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
