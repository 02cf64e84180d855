package net.daum.android.solcalendar;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.sync.CalendarSyncContentHelper;

import org.robolectric.Shadows;

/** Test data through the app's own code: a local calendar and events saved by EventModelHelper. */
public final class TestCalendar {

    private TestCalendar() {
    }

    public static long localCalendar(Context context, String name, int color) {
        return new CalendarSyncContentHelper(context, AccountInfo.getLocalAccount()).insertLocalCalendar(name, color, true);
    }

    /** Saves a new event as the editor does and waits until the provider has it; returns its id. */
    public static long saveEvent(Context context, long calendarId, String title, String description, long start, long end, boolean allDay) {
        EventModel model = new EventModel();
        model.calendarModel.id = calendarId;
        model.title = title;
        model.description = description;
        model.allDay = allDay;
        model.eventTimeZone = allDay ? "UTC" : java.util.TimeZone.getDefault().getID();
        model.dTstart = start;
        model.dTend = end;
        new EventModelHelper(context, null).saveEvent(model, null, 0, true, 0);
        long[] id = {-1};
        waitUntil(() -> {
            try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"_id"},
                    "title=?", new String[] {title}, null)) {
                if (c != null && c.moveToFirst()) id[0] = c.getLong(0);
            }
            return id[0] > 0;
        });
        return id[0];
    }

    /** Runs the main looper (with time passing, for animations) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, () -> "");
    }

    /** As above; a time-out reports what the screen showed. */
    public static void waitUntil(BooleanSupplier condition, java.util.function.Supplier<Object> shown) {
        for (int i = 0; ; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out; showing " + shown.get(), i < 300);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The views of that class in the tree, depth first. */
    public static <T> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Opens the bar's date or month picker by its title and taps a cell of its grid (rows x columns under a header
     * of headerDp) as a finger would, after next or prev (-1) was pressed the times given. The grid must have its
     * height on the first open.
     */
    public static void pick(View bar, int rows, int columns, float headerDp, int pages, int cell) {
        bar.findViewById(R.id.actionbar_title).performClick();
        waitUntil(() -> true);
        View extra = bar.getRootView().findViewById(R.id.actionbar_extra_view);
        ViewSwitcher pager = (ViewSwitcher) extra.findViewById(R.id.day_view_switcher);
        assertTrue(pager.getCurrentView().getHeight() > 0);
        for (int i = 0; i < Math.abs(pages); i++) {
            extra.findViewById(pages > 0 ? R.id.day_selector_next : R.id.day_selector_prev).performClick();
        }
        waitUntil(() -> true);
        View grid = pager.getCurrentView();
        float header = headerDp * grid.getResources().getDisplayMetrics().density;
        float x = grid.getWidth() * (cell % columns + 0.5f) / columns;
        float y = header + (grid.getHeight() - header) * (cell / columns + 0.5f) / rows;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }
}
