/*
 * Tests the floating reminder overlay that SCReminderService shows for an event or a task. The
 * event test saves an event through TestCalendar and starts the service with an event intent while
 * input is restricted. It then follows the overlay from bubble to edge icon and back, and opens
 * the event with a tap. The task test inserts a task into the tasks provider and marks it done
 * from the overlay's check; it then shows that a start for a deleted task closes the overlay. Each
 * step idles the main looper so the service's posted work runs before the assertions.
 */
package net.daum.android.solcalendar.alerts.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TestCalendar;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.task.TasksContract.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReminderOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Aligns Robolectric's clock with wall time, so the time left on the overlay is computed
        // from the same "now" the test uses.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends a real down, then an up 50 ms later, at (300, 20), so the view's own touch handling
     * decides what the tap does.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 20, 0));
    }

    @Test
    public void anEventsOverlayShowsTheTimeLeftFoldsToTheEdgeAndATapOpensTheEvent() {
        // Thirty minutes and thirty seconds ahead, which the overlay is expected to show as 30
        // minutes left.
        long start = System.currentTimeMillis() + 30 * 60000L + 30000L;
        long eventId = TestCalendar.saveEvent(app, TestCalendar.localCalendar(app, "Mine", 0xff3366cc), "Dentist", "",
                start, start + 3600000L, false);
        // Over the lock screen the overlay holds a black screen until it folds.
        Shadows.shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        SCReminderService service = Robolectric.buildService(SCReminderService.class,
                SCReminderService.createEventIntent(app, eventId)).create().startCommand(0, 1).get();
        // In restricted input mode, the service first starts SCReminderFakeActivity; it is built
        // here because Robolectric only records the start.
        Intent fake = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SCReminderFakeActivity.class.getName(), fake.getComponent().getClassName());
        Activity black = Robolectric.buildActivity(SCReminderFakeActivity.class, fake).setup().get();

        // Idling runs the service's posted work, which attaches the bubble to the window.
        ShadowLooper.idleMainLooper();
        SCReminderLayout bubble = service.reminderView;
        assertTrue(bubble.isAttachedToWindow());
        assertEquals("Dentist", text(bubble, R.id.reminder_text1));
        // (Tomorrow when the test runs in the last half hour of the day.)
        assertTrue(text(bubble, R.id.reminder_text2), text(bubble, R.id.reminder_text2).matches("(Today|Tomorrow), .+"));
        assertTrue(text(bubble, R.id.reminder_text3), text(bubble, R.id.reminder_text3).contains("30 minutes"));

        // Five seconds on, it folds to the edge icon and the black screen closes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, bubble.getVisibility());
        // After folding, the bubble is hidden and the icon view is attached.
        assertTrue(service.iconView.isAttachedToWindow());
        assertTrue(black.isFinishing());

        // A tap on the icon unfolds it; a tap on the content opens the event on the component screen.
        tap(service.iconView);
        ShadowLooper.idleMainLooper();
        assertTrue(bubble.isAttachedToWindow());
        // Unfolding detaches the icon and clears the service's reference to it.
        assertNull(service.iconView);
        tap(bubble);
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ComponentActivity.class.getName(), open.getComponent().getClassName());
        // The component screen receives the event id and the event's start as the instance to
        // show, and the overlay is removed.
        assertEquals(eventId, open.getLongExtra("component_id", -1));
        assertEquals(start, open.getLongExtra("beginTime", -1));
        assertFalse(bubble.isAttachedToWindow());
    }

    @Test
    public void aTasksCheckMarksItDoneAndAnIdThatIsGoneClosesTheOverlay() {
        ContentValues values = new ContentValues();
        values.put(Tasks.TITLE, "Water the plants");
        values.put(Tasks.DUE, System.currentTimeMillis());
        // The new task's id is taken from the inserted row's URI.
        long taskId = ContentUris.parseId(app.getContentResolver().insert(Tasks.CONTENT_URI, values));
        ServiceController<SCReminderService> controller = Robolectric.buildService(SCReminderService.class,
                SCReminderService.createTodoIntent(app, taskId)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        SCReminderLayout bubble = controller.get().reminderView;
        assertEquals("Water the plants", text(bubble, R.id.reminder_text1));
        // The task's overlay shows the check box.
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.reminder_check).getVisibility());

        bubble.findViewById(R.id.reminder_check).performClick();
        ShadowLooper.idleMainLooper();
        // The check marks the task done in the provider, and the service drops and detaches the
        // overlay.
        assertTrue(TaskAlertDao.findItem(taskId).isCompleted());
        assertNull(controller.get().reminderView);
        assertFalse(bubble.isAttachedToWindow());

        // Shown again, then started for a task that was deleted: the overlay closes.
        controller.withIntent(SCReminderService.createTodoIntent(app, taskId)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        bubble = controller.get().reminderView;
        assertTrue(bubble.isAttachedToWindow());
        app.getContentResolver().delete(ContentUris.withAppendedId(Tasks.CONTENT_URI, taskId), null, null);
        // Starting again for the deleted id finds no task, so the service removes the overlay that
        // is showing.
        controller.withIntent(SCReminderService.createTodoIntent(app, taskId)).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().reminderView);
        assertFalse(bubble.isAttachedToWindow());
    }
}
