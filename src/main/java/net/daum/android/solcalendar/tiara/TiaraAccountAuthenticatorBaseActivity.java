/*
 * Base account-authenticator activity that reports its lifecycle to the TiaraManager singleton and
 * records where the last touch began. onResume, onStop and onDestroy pass the application context
 * to the matching TiaraManager calls. The destroy call is made only when the activity is really
 * finishing. Touch-down coordinates are captured before normal dispatch, so subclasses can read
 * the position of the latest press through the getters.
 */
package net.daum.android.solcalendar.tiara;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.view.MotionEvent;

import net.daum.mf.tiara.TiaraManager;

public class TiaraAccountAuthenticatorBaseActivity extends AccountAuthenticatorActivity {
    private static final String LOG_TAG = "TiaraAccountAuthenticatorBaseActivity";

    protected long pageUniqueId;
    protected boolean isMainActivity = false;

    //raw position of the last touch down, for tiara
    protected int clickRawPosX = -1;
    protected int clickRawPosY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The creation time in milliseconds serves as the page id, so two activities created in
        // the same millisecond would share one.
        pageUniqueId = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TiaraManager.getInstance().onTiaraResume(getApplicationContext(), getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        TiaraManager.getInstance().onTiaraStop(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys caused by a configuration change are skipped, so the destroy report is sent
        // only when the activity is going away.
        if (isFinishing()) {
            TiaraManager.getInstance().onTiaraDestroy(getApplicationContext(), isMainActivity);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN updates the stored position; moves and releases leave it unchanged, and
        // the event is always passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            clickRawPosX = (int) ev.getRawX();
            clickRawPosY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    public long getPageUniqueId() {
        return pageUniqueId;
    }

    public int getClickRawPosX() {
        return clickRawPosX;
    }

    public int getClickRawPosY() {
        return clickRawPosY;
    }
}
