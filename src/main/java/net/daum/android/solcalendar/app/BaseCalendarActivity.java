package net.daum.android.solcalendar.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Observable;
import java.util.Observer;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.ActionBarController;
import net.daum.android.solcalendar.common.ObserverManager;
import net.daum.mf.tiara.TiaraFragmentBaseActivity;

/**
 * Base of the app's screens: lays the content out under the action bar of its
 * ActionBarController, joins the screen's CalendarController and the app-wide ObserverManager,
 * and routes Back and key presses to the bar and the current BaseCalendarFragment first.
 */
public class BaseCalendarActivity extends TiaraFragmentBaseActivity implements Observer {
    private ActionBarController mActionBarController;
    /** The fragment whose action bar is shown; set by BaseCalendarFragment. */
    BaseCalendarFragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBarController = new ActionBarController(this);
        ObserverManager.getInstance().addObserver(this);
        if (this instanceof CalendarController.EventActionHandler) {
            getController().registerEventHandler((CalendarController.EventActionHandler) this);
        }
    }

    @Override
    protected void onDestroy() {
        if (this instanceof CalendarController.EventActionHandler) {
            getController().unregisterEventHandler((CalendarController.EventActionHandler) this);
        }
        ObserverManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup content = mActionBarController.getContentContainer();
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);
        super.setContentView(mActionBarController.getRootView());
    }

    @Override
    public void setContentView(View view) {
        ViewGroup content = mActionBarController.getContentContainer();
        content.removeAllViews();
        content.addView(view, new ViewGroup.LayoutParams(-1, -1));
        super.setContentView(mActionBarController.getRootView());
    }

    public CalendarController getController() {
        return CalendarController.getInstance(this);
    }

    public ActionBarController getActionBarController() {
        return mActionBarController;
    }

    /**
     * Called with the ObserverManager's notifications (ObserverNotifyData) on the main thread.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return onKeyDownEvent(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the key was used; by default the current fragment decides.
     */
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        return mCurrentFragment != null && mCurrentFragment.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!onBackPressedEvent()) {
            super.onBackPressed();
        }
    }

    /**
     * Back first returns an open bar to its default mode, then asks the current fragment. False
     * lets the activity close.
     */
    public boolean onBackPressedEvent() {
        ActionBar actionBar = mActionBarController.getActionBar();
        if (actionBar != null && actionBar.getMode() != ActionBar.MODE_DEFALUT) {
            actionBar.changeMode(ActionBar.MODE_DEFALUT);
            return true;
        }
        return mCurrentFragment != null && mCurrentFragment.onBackPressed();
    }
}
