/*
 * Checks four date-bound promotion screens under Robolectric. For each one, the static starter is
 * called first and must return false and start nothing. The screen is then built directly from its
 * own intent and driven through its buttons. Three of them are activities, checked through the
 * next started intent and isFinishing. The Christmas view is a plain view hosted in an empty
 * activity and checked through its visibility as the main looper's clock moves. The holiday guide
 * also reads a shared preference counter before and after its never-again button.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;

import net.daum.android.solcalendar.Kor2015.Kor2015GuideActivity;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.XmasEventView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The date-bound promotions: their starters refuse today's date; each screen, started by its intent, shows and closes. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * Application context used for every starter call and every start intent in this class.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next activity intent recorded on the application's shadow; null means nothing was
     * started, which is what each refused starter is checked against.
     */
    private Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theGoalGuideIsRefusedTodayAndItsScreenOpensTheEditorOrCloses() {
        assertFalse(GoalGuideActivity.showGoalGuideIfNeeded(app));
        // Refusing must also start nothing, not just return false.
        assertNull(nextStarted());

        GoalGuideActivity guide = Robolectric.buildActivity(GoalGuideActivity.class, new Intent(app, GoalGuideActivity.class)).setup().get();
        TextView year = (TextView) guide.findViewById(R.id.year_text);
        // The year label is checked as underlined through the underline bit of its paint flags.
        assertTrue((year.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        guide.findViewById(R.id.go).performClick();
        Intent calendar = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        // The go button passes the calendar screen an int extra viewType of 5; the default of -1
        // makes a missing extra fail the check.
        assertEquals(5, calendar.getIntExtra("viewType", -1));
        assertTrue(guide.isFinishing());

        // A fresh instance is built because the first one is already finishing after go.
        guide = Robolectric.buildActivity(GoalGuideActivity.class, new Intent(app, GoalGuideActivity.class)).setup().get();
        guide.findViewById(R.id.close).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void theGoalShareIsRefusedTodayAndItsScreenShowsTheGoalAndCloses() {
        assertFalse(GoalShareActivity.startGoalShare(app, "Read 20 books"));
        assertNull(nextStarted());

        // The title extra is what the screen shows, so the same string goes in and is read back
        // from the title view.
        Intent start = new Intent(app, GoalShareActivity.class).putExtra("title", "Read 20 books");
        Activity share = Robolectric.buildActivity(GoalShareActivity.class, start).setup().get();
        assertEquals("Read 20 books", ((TextView) share.findViewById(R.id.title)).getText().toString());
        share.findViewById(R.id.close).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void theChristmasViewIsRefusedTodayAndItsAnimationShowsAndHidesIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XmasEventView xmas = new XmasEventView(host);
        // Starts hidden so that a refusal shows up as the view staying GONE.
        xmas.setVisibility(View.GONE);
        host.setContentView(xmas, new FrameLayout.LayoutParams(480, 800));
        // Time.setToNow reads Robolectric's clock, which starts in 1970: set it to today.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        assertFalse(xmas.showIfNeeded());
        assertEquals(View.GONE, xmas.getVisibility());

        // Starting the animation directly skips the date check and must make the view visible.
        xmas.startAnimation();
        assertEquals(View.VISIBLE, xmas.getVisibility());
        // One draw on an offscreen bitmap of the same 480x800 size as the layout runs the view's
        // drawing code before time moves on.
        xmas.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // Advancing the paused main looper by 11 seconds runs the posted work that ends the
        // animation and hides the view again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, xmas.getVisibility());
    }

    @Test
    public void theHolidayGuideIsRefusedTodayAndItsScreenShowsItsPagesAndCloses() {
        assertFalse(Kor2015GuideActivity.startIfEligible(app, true));
        assertNull(nextStarted());
        // After the refusal the event_kor_2015_cnt value reads as the default, 5.
        assertEquals(5, AppWidgetPrefs.getInt(app, PreferenceUtils.SHARED_PREFS_NAME, "event_kor_2015_cnt", 5));

        Kor2015GuideActivity guide = Robolectric.buildActivity(Kor2015GuideActivity.class, Kor2015GuideActivity.createIntent(app)).setup().get();
        // The pager opens on page index 2.
        assertEquals(2, ((ViewPager) guide.findViewById(R.id.viewPager)).getCurrentItem());
        guide.findViewById(R.id.btn_close).performClick();
        assertTrue(guide.isFinishing());

        guide = Robolectric.buildActivity(Kor2015GuideActivity.class, Kor2015GuideActivity.createIntent(app)).setup().get();
        guide.findViewById(R.id.btn_never_again).performClick();
        assertTrue(guide.isFinishing());
        // Never-again writes 0 to the counter; because the read's default is 5, getting 0 shows
        // the value was stored.
        assertEquals(0, AppWidgetPrefs.getInt(app, PreferenceUtils.SHARED_PREFS_NAME, "event_kor_2015_cnt", 5));
    }
}
