/*
 * Gives a PreferenceActivity the same Tiara tracking as the other base activities: TiaraManager
 * hears of resume, stop and final destroy, and the page id and raw touch-down position are kept
 * for the page log.
 */
package net.daum.mf.tiara;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;

/**
 * Tiara tracking base for {@link android.preference.PreferenceActivity}.
 */
public class TiaraPreferenceBaseActivity extends PreferenceActivity {

    protected long pageUniqueId;
    protected boolean isMainActivity = false;

    protected int clickRawPosX = -1;
    /**
     * Until the first touch-down, both coordinates read -1.
     */
    protected int clickRawPosY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        // isFinishing is false when the system recreates the activity for a configuration change,
        // so the destroy report is made only on a real close.
        if (isFinishing()) {
            TiaraManager.getInstance().onTiaraDestroy(getApplicationContext(), isMainActivity);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            clickRawPosX = (int)ev.getRawX();
            // The float coordinates are cast to int, dropping any sub-pixel part.
            clickRawPosY = (int)ev.getRawY();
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
