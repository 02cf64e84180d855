/*
 * Robolectric tests of picking a sticker for an event and showing it in the calendar. pickSticker
 * opens the picker from the editor, finds a touch point that a row maps to cell 1, and passes the
 * picker's result back to the editor before returning the sticker code. stickerOfRow finds a list
 * row by its title and returns its sticker image. The tests check the saved description, the month
 * and agenda rows, the recent-sticker strip and the sticker the picker marks on reopening. The
 * class runs with the DialogTabHost shadow.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import net.daum.android.solcalendar.sticker.RecentStickerSelectorView;
import net.daum.android.solcalendar.sticker.StickerListItemView;
import net.daum.android.solcalendar.view.widget.KeyboardDetectorLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class StickerTest {

    /** Taps the second cell of the picker's first sticker row that has one; returns the code the picker hands back. */
    static String pickSticker(EditCalendarEventActivity editor) {
        editor.findViewById(R.id.event_sticker).performClick();
        // The click must have started the picker; startNext returns that activity.
        StickerPickerActivity picker = EventRows.startNext(editor, StickerPickerActivity.class);
        EventRows.waitFor(() -> !EventRows.descendants(picker.getWindow().getDecorView(), StickerListItemView.class).isEmpty());
        for (StickerListItemView row : EventRows.descendants(picker.getWindow().getDecorView(), StickerListItemView.class)) {
        // Scans each row's area every 2 pixels until getTouchedPosition maps a point to cell 1,
        // then taps there.
        for (int y = 0; y < row.getHeight(); y += 2) {
            for (int x = 0; x < row.getWidth(); x += 2) {
                MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
                if (row.getTouchedPosition(down) == 1) {
                    // A down and an up at the same point make the tap.
                    row.dispatchTouchEvent(down);
                    row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                    EventRows.waitFor(picker::isFinishing);
                    ShadowActivity shadow = Shadows.shadowOf(picker);
                    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
                    // Hands the picker's result to the editor as its activity result, as the
                    // system would on return.
                    Shadows.shadowOf(editor).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                    return StickerPickerActivity.getStickerCodeFromResult(shadow.getResultIntent());
                }
            }
        }
        }
        // Reached only when no row has a point that maps to cell 1.
        throw new AssertionError("no second sticker cell");
    }

    /** The sticker image of the list row showing the title. */
    static ImageView stickerOfRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row view for each position.
            View row = list.getAdapter().getView(i, null, list);
            if (EventRows.withText(row, title) != null) {
                return (ImageView) row.findViewById(R.id.agenda_item_sticker);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aPickedStickerIsSavedWithTheEventAndShowsInTheMonthAndAgendaRows() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        String sticker = pickSticker(editor);
        ((EditText) editor.findViewById(R.id.event_title)).setText("Trip");
        editor.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, null, null, "_id").isEmpty());
        List<String> row = EventRows.rows(Events.CONTENT_URI, null, null, "title", "description", "dtstart").get(0);
        assertEquals("Trip", row.get(0));
        // The description, trimmed, must be just the code in braces: a code x gives "{x}".
        assertTrue(row.get(1), row.get(1).trim().equals("{" + sticker + "}"));

        // Opens the day holding the event at its start time and looks in that day's list for the
        // row.
        ImageView inMonth = stickerOfRow(EventRows.dayList(EventRows.openDayOf(main, "Trip", Long.parseLong(row.get(2))),
                Long.parseLong(row.get(2))), "Trip");
        assertEquals(View.VISIBLE, inMonth.getVisibility());
        assertNotNull(inMonth.getDrawable());
        CalendarController.getInstance(main).sendEvent(4, 3, System.currentTimeMillis());
        // Waits until the agenda list exists and has more than one entry before reading its rows.
        EventRows.waitFor(() -> main.findViewById(R.id.agenda_list) != null
                && ((ListView) main.findViewById(R.id.agenda_list)).getAdapter().getCount() > 1);
        ImageView inAgenda = stickerOfRow((ListView) main.findViewById(R.id.agenda_list), "Trip");
        assertEquals(View.VISIBLE, inAgenda.getVisibility());
    }

    @Test
    public void theEditorShowsRecentStickersWhileTypingTheTitleAndHandsThePickerTheCurrentOne() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        String sticker = pickSticker(editor);
        RecentStickerSelectorView strip = (RecentStickerSelectorView) editor.findViewById(R.id.recent_sticker_wrap);
        editor.findViewById(R.id.event_title).requestFocus();
        KeyboardDetectorLinearLayout root = EventRows.descendants(editor.getWindow().getDecorView(), KeyboardDetectorLinearLayout.class).get(0);
        // With the title focused, the root is measured 300 pixels shorter than its current height;
        // the recent strip must then be visible.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() - 300, View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip's first tile is tagged with the sticker just picked.
        assertEquals(sticker, ((ViewGroup) strip.getChildAt(0)).getChildAt(0).getTag());

        EventRows.later();
        editor.findViewById(R.id.event_sticker).performClick();
        StickerPickerActivity picker = EventRows.startNext(editor, StickerPickerActivity.class);
        EventRows.waitFor(() -> !EventRows.descendants(picker.getWindow().getDecorView(), StickerListItemView.class).isEmpty());
        // Reads the private mSelectedSticker of the first row to confirm the picker was handed the
        // event's current sticker.
        java.lang.reflect.Field selected = StickerListItemView.class.getDeclaredField("mSelectedSticker");
        selected.setAccessible(true);
        assertEquals(sticker, selected.get(EventRows.descendants(picker.getWindow().getDecorView(), StickerListItemView.class).get(0)));
    }
}
