/*
 * Handles taps on the countdown task widget and its configure launch. It looks up the task stored
 * for the widget and either goes straight to writing a new task or shows a two-entry menu for
 * details and widget settings. Child screens are started for result with request codes 1 (new
 * task), 2 (view task) and 3 (configuration). onActivityResult turns any non-canceled result into
 * RESULT_OK and, for a new task, saves its id and broadcasts a widget update, possibly moving on
 * to configuration before finishing.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.task.TaskAlertDao;

public class TasksAppWidgetMenuActivity extends Activity {
    /**
     * True when the host started this activity with the configure action rather than through a
     * tap.
     */
    private boolean isConfigureAction;
    private int appWidgetId;
    private CalendarItem calendarItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting as canceled means any early exit reports no configuration to the host.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        appWidgetId = WidgetIdUtil.getAppWidgetId(intent);
        // An invalid id ends the activity at once, since no prefs can be read without it.
        if (!WidgetIdUtil.isValidAppWidgetId(appWidgetId)) {
            finish();
            return;
        }

        isConfigureAction = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction());
        WidgetPrefs prefs = WidgetPrefs.getPrefs(this, appWidgetId);

        long itemId = prefs.getTaskId(-1L);
        // A stored id whose task is no longer found also yields null, which sends the user to
        // create a new task.
        calendarItem = itemId == -1 ? null : TaskAlertDao.findItem(itemId);

        if (calendarItem == null) {
            openItem();
        } else {
            setupMenu();
        }
    }

    private void setupMenu() {
        setContentView(R.layout.app_widget_menu);

        TextView view1, view2;

        view1 = (TextView) findViewById(R.id.menu_1);
        view2 = (TextView) findViewById(R.id.menu_2);

        view1.setText(getString(calendarItem == null ? R.string.task_write : R.string.detail_info));
        view1.setOnClickListener(new MenuViewClickListener(this));

        view2.setText(getString(R.string.widget_setting));
        view2.setOnClickListener(new SettingClickListener(this));
    }

    final void openItem() {
        if (calendarItem == null) {
            Intent newIntent = ComponentActivity.createExclusiveIntent(this, true);
            ComponentActivity.setIncomingSource(newIntent, "할일위젯 카운트다운형");
            // Request 1 marks a new-task result, whose returned id onActivityResult saves.
            startActivityForResult(newIntent, 1);
        } else {
            Intent openIntent = ComponentActivity.createComponentIntent(this, Intent.ACTION_VIEW, calendarItem.getId());
            ComponentActivity.setIncomingSource(openIntent, "할일위젯 카운트다운형");
            ComponentActivity.setDestination(openIntent, 4);
            startActivityForResult(openIntent, 2);
        }
    }

    final void openConfiguration() {
        Intent configIntent = new Intent(this, TasksAppWidgetConfigurationActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivityForResult(configIntent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean finish = true;

        // Any result other than cancel, from any of the three requests, reports success for the
        // widget.
        if (resultCode != RESULT_CANCELED) {
            setOkResult();

            if (requestCode == 1) {
                // The child returns the new task's id under component_id. If the extra is absent,
                // -1 saves nothing.
                long itemId = data.getLongExtra("component_id", -1L);
                finish = saveItemAndFinish(itemId);
            }
        }

        if (finish) {
            finish();
        }
    }

    private void setOkResult() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
    }

    private boolean saveItemAndFinish(long itemId) {
        if (itemId != -1) {
            WidgetPrefs.getPrefs(this, appWidgetId).setTaskId(itemId);
            sendUpdateBroadcast();

            // When configuring, the settings screen follows. Returning false keeps this activity
            // open until that result arrives, and that result then finishes it.
            if (isConfigureAction) {
                openConfiguration();
                return false;
            }
        }

        return true;
    }

    private void sendUpdateBroadcast() {
        // Targets AppWidgetTaskCount, the widget this menu serves, with the same action the
        // configuration screen uses.
        Intent intent = new Intent(this, AppWidgetTaskCount.class);
        intent.setAction("net.daum.android.solcalendar.appwidget.configuration.updated");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(intent);
    }

    static Intent createIntent(Context context, int appWidgetId) {
        // No action is set, so an activity opened through this intent has isConfigureAction false.
        Intent intent = new Intent(context, TasksAppWidgetMenuActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }
}
