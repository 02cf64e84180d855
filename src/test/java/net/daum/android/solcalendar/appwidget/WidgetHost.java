package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen for the widget tests: the stand-in calendar provider with its events, Robolectric's
 * AppWidgetManager as the launcher, and the services the providers start, run as the system would.
 */
class WidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final List<Intent> started = new ArrayList<Intent>();

    WidgetHost() {
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    /** A visible calendar of the given colour (0xRRGGBB). */
    long calendar(int rgb) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(Calendars.ACCOUNT_TYPE, "LOCAL");
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "Mine");
        values.put(Calendars.CALENDAR_COLOR, rgb);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        return Long.parseLong(app.getContentResolver().insert(Calendars.CONTENT_URI, values).getLastPathSegment());
    }

    /** A one-hour event starting the given number of days from now. */
    long event(long calendarId, String title, int days) {
        long start = System.currentTimeMillis() + days * 24L * 3600000L;
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, start + 3600000L);
        values.put(Events.EVENT_TIMEZONE, "UTC");
        return Long.parseLong(app.getContentResolver().insert(Events.CONTENT_URI, values).getLastPathSegment());
    }

    /** Places a widget as the launcher does: the manager knows its provider, which gets onUpdate. */
    int place(Class<? extends AppWidgetProvider> provider, int initialLayout) {
        int id = widgets.createWidget(provider, initialLayout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.initialLayout = initialLayout;
        // Robolectric's createWidget leaves the provider info out (putWidgetInfo would drop the view).
        ReflectionHelpers.setField(((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(id), "info", info);
        return id;
    }

    /** The last start of the given service since the previous call for it, or null. */
    Intent startedService(Class<? extends Service> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        Intent found = null;
        for (Iterator<Intent> i = started.iterator(); i.hasNext(); ) {
            Intent start = i.next();
            if (service.getName().equals(start.getComponent().getClassName())) {
                found = start;
                i.remove();
            }
        }
        return found;
    }

    /** Runs the service the way the system would for the start the providers asked for. */
    <T extends Service> ServiceController<T> run(Class<T> service) {
        Intent start = startedService(service);
        assertTrue(service.getSimpleName() + " was not started", start != null);
        return Robolectric.buildService(service, start).create().startCommand(0, 1);
    }

    /** Lets the loader threads and the main looper run until the condition holds (at most 5 s). */
    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.call());
    }

    /** Taps a view of the placed widget and returns the activity that the tap started, if any. */
    Intent tap(int appWidgetId, int viewId) {
        view(appWidgetId).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started = i;
        }
        return started;
    }

    /**
     * Taps a row of the widget's list as a list host does: the served row (so marked) sits in a frame
     * in the list, whose template the row's fill-in completes. Returns the activity started.
     */
    Intent tapRow(int appWidgetId, int listId, RemoteViews row) {
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        ListView list = (ListView) view(appWidgetId).findViewById(listId);
        FrameLayout frame = new FrameLayout(app);
        frame.addView(row.apply(app, frame));
        list.setAdapter(new ArrayAdapter<Object>(app, 0, new Object[1]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return frame;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        list.performItemClick(frame, 0, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Delivers a system broadcast to the receivers whose manifest filters match, as the system does
     * (Robolectric's own delivery drops the data part of the manifest filters).
     */
    void systemBroadcast(Intent broadcast) {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            app.sendBroadcast(new Intent(broadcast).setClassName(app, receiver.activityInfo.name));
        }
        ShadowLooper.idleMainLooper();
    }

    View view(int appWidgetId) {
        return widgets.getViewFor(appWidgetId);
    }

    /**
     * Whether a pixel of the image is drawn in the hue of a pure primary colour (0xFF0000, 0x00FF00 or
     * 0x0000FF), which the widgets blend with their backgrounds: that channel leads the others by far.
     */
    static boolean hasColor(Bitmap bitmap, int primary) {
        int shift = primary == 0xFF0000 ? 16 : primary == 0x00FF00 ? 8 : 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                int lead = (p >> shift) & 0xFF;
                int others = Math.max((p >> ((shift + 8) % 24)) & 0xFF, (p >> ((shift + 16) % 24)) & 0xFF);
                if (Color.alpha(p) > 0x40 && lead - others > 0x60) {
                    return true;
                }
            }
        }
        return false;
    }
}
