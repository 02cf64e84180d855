/*
 * Drives the first-run image guide under Robolectric. The test swipes its scroll container one
 * page, taps a provider icon on that page, then taps skip, and checks the intent each tap starts.
 * drag builds a stream of touch events by hand and spaces them with idle, so event times and
 * pending main-looper work move forward together; it then runs the scroll frames itself. At the
 * end it checks GuideHelper to confirm the guide is marked as seen.
 */
package net.daum.android.solcalendar.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.authenticator.AuthenticatorActivity;
import net.daum.android.solcalendar.util.GuideHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ImageGuideTest {

    /**
     * Moves the paused main looper's clock forward by millis and runs each task that falls due.
     * This also moves SystemClock.uptimeMillis forward, which gives the next event a later time.
     */
    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A slow drag across the pages, then the frames of the scroll to a whole page (drawing runs them). */
    private static void drag(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        // Ten moves, 100 ms apart, each a tenth of the way. From 0.8w to 0.2w, the fifth move
        // lands at 0.8w - 0.6w*5/10 = 0.5w.
        for (int i = 1; i <= 10; i++) {
            idle(100);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, 300, 0));
        }
        // The release comes 300 ms after the last move, at the end point.
        idle(300);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, 300, 0));
        // Sixty frames of 16 ms, about 960 ms in all. Each frame calls computeScroll as a draw
        // would, so the settle animation advances.
        for (int i = 0; i < 60; i++) {
            idle(16);
            view.computeScroll();
        }
        idle(1000);
    }

    @Test
    public void thePagesScrollAnIconOpensItsAccountSetUpAndSkipOpensTheMonthWithTheMenu() {
        Context app = RuntimeEnvironment.getApplication();
        ImageGuideActivity guide = Robolectric.buildActivity(ImageGuideActivity.class, new Intent(app, ImageGuideActivity.class)).setup().get();
        // The container holds three pages.
        assertEquals(3, ((ViewGroup) guide.findViewById(R.id.container)).getChildCount());

        // A right-to-left drag over 60% of the width. The scroll must end exactly one screen width
        // in, on the page where the icon row is visible.
        drag(guide.scrollContainer, guide.screenWidth * 0.8f, guide.screenWidth * 0.2f);
        assertEquals(guide.screenWidth, guide.scrollContainer.getScrollX());
        assertEquals(View.VISIBLE, guide.syncIconLayout.getVisibility());

        // The second icon is found by position and checked by its tag. The set-up screen then
        // receives that same tag as its provider extra.
        View yahoo = guide.syncIconLayout.getChildAt(1);
        assertEquals("Yahoo", yahoo.getTag());
        yahoo.performClick();
        Intent setUp = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), setUp.getComponent().getClassName());
        assertEquals("Yahoo", setUp.getStringExtra(AuthenticatorActivity.EXTRA_CALDAV_PROVIDER_TYPE));

        // The skip button is looked up from the root view rather than from the icon row.
        guide.syncIconLayout.getRootView().findViewById(R.id.skip).performClick();
        Intent month = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), month.getComponent().getClassName());
        assertEquals(1, month.getIntExtra("viewType", -1));
        assertTrue(month.getBooleanExtra("openMenu", false));
        // Skipping marks guide 1 as shown, so the helper no longer asks for it.
        assertFalse(GuideHelper.getInstance(app).needToShowGuid(1));
        assertTrue(guide.isFinishing());
    }
}
