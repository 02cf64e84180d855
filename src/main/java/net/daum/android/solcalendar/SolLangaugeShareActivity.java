/*
 * Language-update screen on top of SolShareActivity: it shows its own layout, and both nextStep
 * and the back key open the calendar and close this screen.
 */
package net.daum.android.solcalendar;

import android.content.Intent;
import android.os.Bundle;

public class SolLangaugeShareActivity extends SolShareActivity {
    private static final String TAG = SolLangaugeShareActivity.class.getSimpleName();
    private static final String IS_UPDATE = "is_update";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_langauge_layout);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void nextStep() {
        Intent intent = CalendarActivity.newLaunchIntent(this, 1, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through nextStep, so leaving always lands on the calendar.
        nextStep();
    }
}
