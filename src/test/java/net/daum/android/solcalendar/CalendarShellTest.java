/*
 * Drives the calendar activity's shell: menu switching between panes, the today button, leaving
 * the app by Back, and which promotion screen a start opens. start prepares one launch: it sets
 * the simulated clock to the real time, registers the calendar provider, marks the walk-through
 * seen, writes the update helper's stored versions and counters, and calls StartCalendar.forget on
 * both helper classes before building the activity. next gives the class name of the activity the
 * calendar started, or null.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;
import java.util.Calendar;

import net.daum.android.solcalendar.actionbar.ActionBarMenuView;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.UpdateHelper;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.ICalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarShellTest {

    /**
     * Encodes the shown page's month as year times 12 plus the zero-based month, so March of year
     * Y is Y*12+2 and months compare as one number across year ends.
     */
    static int shownMonth(Activity activity) {
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(((ICalendar) ((CalendarPager) activity.findViewById(R.id.calendar)).getCurrentObject()).getDate());
        return shown.get(Calendar.YEAR) * 12 + shown.get(Calendar.MONTH);
    }

    @Test
    public void theMenuSwitchesPanesTodayReturnsAndBackTwiceExits() throws Exception {
        CalendarActivity activity = (CalendarActivity) StartCalendar.launch().get();
        ActionBarMenuView menu = (ActionBarMenuView) activity.getActionBarController().getActionBarMenuView();
        Calendar now = Calendar.getInstance();
        // The same encoding, for the current month.
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);

        menu.performMenuClick(ActionBarMenuView.MENU_DAY_VIEW);
        TestCalendar.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof DailyFragment);
        // The menu shows the chosen pane's item in its own colour.
        assertNotEquals(((ColorDrawable) menu.findViewWithTag(ActionBarMenuView.MENU_MONTH_VIEW).getBackground().getCurrent()).getColor(),
                ((ColorDrawable) menu.findViewWithTag(ActionBarMenuView.MENU_DAY_VIEW).getBackground().getCurrent()).getColor());
        // The first visit of the day pane shows its long-press guide: Back closes it, then returns to the month.
        activity.onBackPressed();
        // The first Back only closes the guide; the pane stays the day pane.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof DailyFragment);
        activity.onBackPressed();
        // The second supplier builds the failure message from the pane and the action bar's mode.
        TestCalendar.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof MonthlyFragment,
                () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) + " mode " + activity.getActionBarController().getActionBar().getMode());
        assertFalse(activity.isFinishing());

        // Jump to a month, then "today" comes back.
        activity.getActionBarController().getActionBar().performAction(11, now.get(Calendar.YEAR) + 1, Calendar.MARCH);
        TestCalendar.waitUntil(() -> shownMonth(activity) == (now.get(Calendar.YEAR) + 1) * 12 + Calendar.MARCH);
        activity.findViewById(R.id.actionbar_today).performClick();
        TestCalendar.waitUntil(() -> shownMonth(activity) == thisMonth);

        // On the month, the first Back only warns; a second one within three seconds leaves.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The warning is a toast.
        assertEquals(activity.getString(R.string.alert_message_close_app), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Starts the calendar of a user who has seen the walk-through, with the update screens' stored state. */
    static CalendarActivity start(Intent intent, String newestVersion, String updateVersion, int newestCount, int ratingCount) {
        // Sets the simulated clock to the real current time before any stored date is computed.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(GuideHelper.SHARED_PREFS_NAME, 0).edit().putBoolean("workingThrough", true).commit();
        // The keys are written as they stand; the rating date is one day before now.
        app.getSharedPreferences(UpdateHelper.SHARED_PREFS_NAME, 0).edit().putString("new_view_version", newestVersion)
                .putString("update_veiw_version", updateVersion).putInt("new_version_count", newestCount)
                .putInt("update_ggplay_count", ratingCount)
                .putLong("update_ggplay_date", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).commit();
        StartCalendar.forget(UpdateHelper.class);
        StartCalendar.forget(GuideHelper.class);
        return Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
    }

    /**
     * Null when the calendar started nothing.
     */
    static String next(Activity activity) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theNewVersionUpdateAndRatingScreensOpenWhenDueAndHandBackToTheCalendar() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN);
        // An earlier version's user sees what is new, then comes back to a calendar that does not ask again.
        CalendarActivity calendar = start(main, "1.0.4", "1.0.4", 0, 0);
        assertTrue(calendar.isFinishing());
        assertEquals(SolUpdateShareActivity.class.getName(), next(calendar));
        SolUpdateShareActivity update = Robolectric.buildActivity(SolUpdateShareActivity.class).setup().get();
        // nextStep sends the user back to the calendar.
        update.nextStep();
        Intent back = Shadows.shadowOf(update).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), back.getComponent().getClassName());
        CalendarActivity again = Robolectric.buildActivity(CalendarActivity.class, back).setup().get();
        // The calendar started from that screen stays open and does not redirect again.
        assertFalse(again.isFinishing());

        // A new user on the fifth start is asked to share the app.
        calendar = start(main, "1.0", "1.0", 5, 0);
        assertEquals(SolNewShareActivity.class.getName(), next(calendar));

        // On the fifth day of use, once the month's events are loaded, the rating screen opens.
        calendar = start(main, "1.0.4", "1.0", 0, 4);
        // The rating case keeps the calendar open, unlike the update case.
        assertFalse(calendar.isFinishing());
        // calendar is reassigned, so the lambda captures this final copy.
        CalendarActivity shown = calendar;
        // The rating screen opens only after the events load, so the test waits for it.
        TestCalendar.waitUntil(() -> SolShareGGplayPoint.class.getName().equals(next(shown)));
    }

    @Test
    @Config(qualifiers = "in-rID")
    public void anIndonesianUserOfAnEarlierVersionSeesTheLanguageScreen() throws Exception {
        // The same stored state as the update case, but under the in-rID locale the calendar hands
        // over to the language screen instead.
        CalendarActivity calendar = start(new Intent(Intent.ACTION_MAIN), "1.0.4", "1.0.4", 0, 0);
        assertTrue(calendar.isFinishing());
        assertEquals(SolLangaugeShareActivity.class.getName(), next(calendar));
    }
}
