package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Test support for the event jobs: calendars in the stand-in provider, waits, and reading rows back. */
final class EventRows {
    private EventRows() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A writable visible calendar as a sync adapter would create it; returns its id. */
    static long addCalendar(String name, String owner, String accountType) {
        Uri uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, owner).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, owner);
        v.put(Calendars.ACCOUNT_TYPE, accountType);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.OWNER_ACCOUNT, owner);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        v.put(Calendars.CALENDAR_COLOR, 0xFF3366CC);
        v.put(Calendars.VISIBLE, 1);
        return Long.parseLong(app().getContentResolver().insert(uri, v).getLastPathSegment());
    }

    /** Runs the main looper until the condition holds (the provider answers on worker threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10000000000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits half a second: the screens ignore a click that follows another sooner (by the wall clock). */
    static void later() {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Rows of a provider table as string lists in projection order. */
    static List<List<String>> rows(Uri uri, String selection, String[] args, String... projection) {
        List<List<String>> rows = new ArrayList<List<String>>();
        Cursor c = app().getContentResolver().query(uri, projection, selection, args, "_id");
        while (c.moveToNext()) {
            List<String> row = new ArrayList<String>();
            for (int i = 0; i < projection.length; i++) {
                row.add(c.getString(i));
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /** Starts the activity the given one asked for last. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The first visible view under root whose text equals the given text. */
    static View withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
