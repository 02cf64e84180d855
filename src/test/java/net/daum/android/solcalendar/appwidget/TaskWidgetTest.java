/*
 * Exercises the task widgets (board, list and count) as a launcher would. Each is placed on a
 * WidgetHost, its configure activity is found from the provider's appwidget XML, and its drawn
 * RemoteViews and row factory are read back. Tasks are written straight into the tasks content
 * provider. A reload before the provider-changed broadcast reaches the host still gives the old
 * rows, so each test hands that broadcast on. Helpers insert tasks, resolve the configure intent,
 * collect row titles and read text from the drawn widget.
 */
package net.daum.android.solcalendar.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TaskFragment;
import net.daum.android.solcalendar.task.TasksContract;
import net.daum.android.solcalendar.task.TasksContract.Tasks;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.DateTimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The task widgets: board and list, and the countdown, placed and driven as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class TaskWidgetTest {
    /**
     * One day in milliseconds, 86,400,000; due times below are whole multiples of it.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void boardAndListAreSetUpOnTheirSettingsScreenAndListTheStoredTasks() throws Exception {
        WidgetHost host = new WidgetHost();
        // Integer division drops the time of day, giving UTC midnight of today.
        long today = System.currentTimeMillis() / DAY * DAY;
        task(host, "Renew passport", today + 2 * DAY);
        int board = host.place(AppWidgetTaskBoard.class, R.layout.app_widget_task_board);

        // The launcher opens the settings screen the provider names; confirm draws the widget white at alpha 200.
        Intent configure = configureIntent(host, board);
        assertEquals(TasksAppWidgetConfigurationActivity.class.getName(), configure.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TasksAppWidgetConfigurationActivity.class, configure).setup().get();
        screen.findViewById(R.id.white_theme_preview_button).performClick();
        ((SeekBar) screen.findViewById(R.id.transparency_seeker)).setProgress(55);
        screen.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ShadowLooper.idleMainLooper();
        // 0xC8FFFFFF is white with alpha 0xC8 = 200, the result of the white theme at progress 55.
        assertEquals(0xC8FFFFFF, ((ColorDrawable) host.view(board).findViewById(R.id.background).getBackground()).getColor());
        assertFalse(text(host, board, R.id.date).isEmpty());

        // The rows, as the home screen gets them from the widget's service.
        Intent adapter = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, board);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(TasksAppWidgetService.class).create().get().onGetViewFactory(adapter);
        // The factory must be created before counts or rows are read.
        rows.onCreate();
        assertEquals(Arrays.asList("Renew passport"), titles(host, rows));

        // A new task: the tasks provider's change makes the widget load its rows again.
        task(host, "Water the plants", today + 5 * DAY);
        rows.onDataSetChanged();
        // Before the broadcast a reload still lists only the first task.
        assertEquals(Arrays.asList("Renew passport"), titles(host, rows));
        // The tasks provider announces the change; the system hands its broadcast to the widget.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The insert made the provider announce a change on the tasks authority URI; that
        // broadcast is passed on to the widget.
        assertEquals(TasksContract.AUTHORITY_URI, sent.get(sent.size() - 1).getData());
        host.systemBroadcast(sent.get(sent.size() - 1));
        rows.onDataSetChanged();
        assertEquals(Arrays.asList("Renew passport", "Water the plants"), titles(host, rows));

        // The add button writes a task on the task page.
        Intent add = host.tap(board, R.id.add);
        assertEquals(ComponentActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens the task page with the task-fragment URI as data, which makes the
        // page write a new task.
        assertEquals(TaskFragment.CONTENT_URI, add.getData());
        // A row opens its own task there.
        ComponentActivity page = Robolectric.buildActivity(ComponentActivity.class,
                host.tapRow(board, R.id.list, rows.getViewAt(0))).setup().get();
        host.await(() -> page.findViewById(R.id.task_title) != null);
        assertEquals("Renew passport", ((TextView) page.findViewById(R.id.task_title)).getText().toString());

        // Leaving the list widget's settings screen without confirming cancels the placement.
        int list = host.place(AppWidgetTaskList.class, R.layout.app_widget_task_list);
        Activity cancelled = Robolectric.buildActivity(TasksAppWidgetConfigurationActivity.class, configureIntent(host, list)).setup().get();
        // Back without confirming is the way out of the screen that is tested here.
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        // RESULT_CANCELED tells the launcher to drop the placement.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(WidgetPrefs.getPrefs(host.app, list).isTracked());
    }

    @Test
    public void theCountdownWritesItsTaskOnTheTaskPageAndItsMenuOpensTheDetails() throws Exception {
        WidgetHost host = new WidgetHost();
        int count = host.place(AppWidgetTaskCount.class, R.layout.app_widget_task_count);

        // With no task yet, the widget's configure step opens the task page.
        Intent configure = configureIntent(host, count);
        // For the count widget the metadata names the menu activity as the configure step.
        assertEquals(TasksAppWidgetMenuActivity.class.getName(), configure.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(TasksAppWidgetMenuActivity.class, configure).setup().get();
        // With no task bound, the menu at once starts the task page for a result.
        ShadowActivity.IntentForResult write = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(TaskFragment.CONTENT_URI, write.intent.getData());

        ComponentActivity page = Robolectric.buildActivity(ComponentActivity.class, write.intent).setup().get();
        host.await(() -> page.findViewById(R.id.task_title) != null);
        ((EditText) page.findViewById(R.id.task_title)).setText("Renew passport");
        // Three days after today's date in the app's own time zone, so the widget counts D-3
        // whatever the device zone.
        LocalDate due = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.of(TimeUtils.getTimeZone(host.app))).toLocalDate().plusDays(3);
        page.findViewById(R.id.task_due).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof DateTimePicker) {
                ((DateTimePicker) f).datePickerView.year = due.getYear();
                ((DateTimePicker) f).datePickerView.month = due.getMonthValue() - 1;
                ((DateTimePicker) f).datePickerView.date = due.getDayOfMonth();
                f.getView().findViewById(R.id.done).performClick();
            }
        }
        page.findViewById(R.id.actionbar_done).performClick();
        // The saved task's id comes back in component_id and is compared with the details intent
        // at the end.
        long taskId = shadowOf(page).getResultIntent().getLongExtra("component_id", -1);
        // Given the page's result, the menu goes on to start the settings screen for a result.
        shadowOf(menu).receiveResult(write.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // Then its settings; confirming them ends the configure step.
        Intent settings = shadowOf(menu).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(TasksAppWidgetConfigurationActivity.class, settings).setup().get();
        screen.findViewById(R.id.confirm_button).performClick();
        shadowOf(menu).receiveResult(settings, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The menu ends the configure step with OK once the settings screen answers.
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        ShadowLooper.idleMainLooper();
        assertEquals("D-3", text(host, count, R.id.count));
        assertEquals("Renew passport", text(host, count, R.id.title));

        // A tap opens the menu, whose details entry opens the task.
        // (the starts so far are read already)
        while (shadowOf(host.app).getNextStartedActivity() != null) {
        }
        // The tap intent on the root view opens the menu again, now for an existing task.
        Intent tap = host.tap(count, R.id.root);
        Activity tapped = Robolectric.buildActivity(TasksAppWidgetMenuActivity.class, tap).setup().get();
        // The first menu entry reads as the details label.
        assertEquals(host.app.getString(R.string.detail_info), ((TextView) tapped.findViewById(R.id.menu_1)).getText().toString());
        tapped.findViewById(R.id.menu_1).performClick();
        Intent details = shadowOf(tapped).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals(ComponentActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(taskId, details.getLongExtra("component_id", -1));
    }

    @Test
    public void theCountdownCountsTheDaysSinceTheDueDayAndAsksForATaskOnceItsTaskIsDeleted() {
        WidgetHost host = new WidgetHost();
        int count = host.place(AppWidgetTaskCount.class, R.layout.app_widget_task_count);
        // The epoch day of the local date times DAY, i.e. UTC midnight of the app zone's today.
        long today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.of(TimeUtils.getTimeZone(host.app)))
                .toLocalDate().toEpochDay() * DAY;
        Uri task = task(host, "Pay the rent", today);
        // Binds the widget to the task directly, skipping the configure step.
        WidgetPrefs.getPrefs(host.app, count).setTaskId(ContentUris.parseId(task));
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, TasksContract.AUTHORITY_URI);
        host.systemBroadcast(changed);
        // Due today shows the word for today instead of a number.
        assertEquals(host.app.getString(R.string.task_count_today), text(host, count, R.id.count));

        ContentValues due = new ContentValues();
        // Due two days before today, counted as D+2.
        due.put(Tasks.DUE, today - 2 * DAY);
        host.app.getContentResolver().update(task, due, null, null);
        host.systemBroadcast(changed);
        assertEquals("D+2", text(host, count, R.id.count));

        host.app.getContentResolver().delete(task, null, null);
        host.systemBroadcast(changed);
        // After the delete the widget asks for a task: the title shows the write prompt and the
        // count is hidden.
        assertEquals(host.app.getString(R.string.task_write), text(host, count, R.id.title));
        assertEquals(View.GONE, host.view(count).findViewById(R.id.count).getVisibility());
    }

    private static Uri task(WidgetHost host, String title, long due) {
        ContentValues values = new ContentValues();
        values.put(Tasks.TITLE, title);
        values.put(Tasks.DUE, due);
        // Returns the new task's URI; its last segment is the id.
        return host.app.getContentResolver().insert(Tasks.CONTENT_URI, values);
    }

    /** What the launcher starts after placing the widget: the configure activity of the provider's xml. */
    private static Intent configureIntent(WidgetHost host, int appWidgetId) throws Exception {
        // The provider component the host registered for this widget id.
        ComponentName provider = AppWidgetManager.getInstance(host.app).getAppWidgetInfo(appWidgetId).provider;
        PackageManager pm = host.app.getPackageManager();
        // The appwidget-provider XML that the receiver's metadata points to.
        XmlResourceParser xml = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the provider element holding the configure attribute.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // The attribute is read in the android namespace and holds a full class name, which
        // setClassName takes with the app's package.
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(host.app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }

    private static List<String> titles(WidgetHost host, RemoteViewsService.RemoteViewsFactory rows) {
        List<String> titles = new ArrayList<String>();
        // The count is read on each pass, from the factory's latest load.
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row's RemoteViews is applied to a real view so its title text can be read.
            titles.add(((TextView) rows.getViewAt(i).apply(host.app, null).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(WidgetHost host, int appWidgetId, int viewId) {
        return ((TextView) host.view(appWidgetId).findViewById(viewId)).getText().toString();
    }
}
