/*
 * Shows a goal-setting event guide. showGoalGuideIfNeeded decides whether to open it and records
 * each showing in preferences, and the go and close buttons are handled by listener classes that
 * receive this activity.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Calendar;

import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.mf.tiara.TiaraBaseActivity;

public class GoalGuideActivity extends TiaraBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.goal_guide);


        TextView yearText = (TextView) findViewById(R.id.year_text);
        // The paint flags are ORed with the existing ones so that only an underline is added to
        // the year text.
        yearText.setPaintFlags(yearText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Analytics.trackPage("목표설정 이벤트 가이드");

        findViewById(R.id.go).setOnClickListener(new GoalGuideGoListener(this));
        findViewById(R.id.close).setOnClickListener(new GoalGuideCloseListener(this));
    }


    /**
     * Returns true only when it started the activity. In order, it requires today to fall in the
     * first month of the hard-coded event year, the guide not to have been shown on this calendar
     * day, fewer than two earlier showings, and no saved goal (a negative goal id). When every
     * check passes, it stores the current time and the incremented count before starting the
     * activity.
     */
    public static boolean showGoalGuideIfNeeded(Context context) {
        Calendar today = Calendar.getInstance();
        if (today.get(Calendar.YEAR) != 2015 || today.get(Calendar.MONTH) > Calendar.JANUARY) {
                Logger.debug("today's not in the event season (2015/01/01 ~ 2015/01/31)");
                return false;
        }

        Calendar lastShow = Calendar.getInstance();
        // With the default of 0 the last-shown time is the epoch, so the first call never matches
        // today.
        lastShow.setTimeInMillis(AppWidgetPrefs.getLong(context, "goal_guide_last", 0L));
        if (today.get(Calendar.YEAR) == lastShow.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == lastShow.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) == lastShow.get(Calendar.DAY_OF_MONTH)) {
            Logger.debug("this guide was shown already today.");
            return false;
        }

        int goalGuideCount = AppWidgetPrefs.getInt(context, "goal_guide_count", 0);
        // A count of 0 or 1 lets the guide show; after the second showing the count becomes 2 and
        // every later call stops here.
        if (goalGuideCount >= 2) {
            Logger.debug("this guide was shown more than twice.");
            return false;
        }

        if (AppWidgetPrefs.getGoalId(context) >= 0) {
            Logger.debug("goal exists.");
            return false;
        }

        AppWidgetPrefs.putLong(context, "goal_guide_last", today.getTimeInMillis());
        AppWidgetPrefs.putInt(context, "goal_guide_count", goalGuideCount + 1);

        Intent intent = new Intent();
        intent.setClass(context, GoalGuideActivity.class);
        context.startActivity(intent);
        return true;
    }
}
