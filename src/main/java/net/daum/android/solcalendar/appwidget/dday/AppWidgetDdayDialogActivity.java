/*
 * Menu shown for a placed D-day widget, offering to add an event, view the linked event, or open
 * its settings. onCreate reads the widget id, takes the stored event id from the per-widget
 * preferences, and shows the view option if the calendar provider still has that event, or the add
 * option if not. Viewing and settings start another activity and close the dialog at once. Adding
 * waits for the editor's result in onActivityResult, which stores the new event id, broadcasts the
 * update action and returns RESULT_OK with the widget id.
 */
package net.daum.android.solcalendar.appwidget.dday;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.fortuna.ical4j.model.Dur;

public class AppWidgetDdayDialogActivity extends Activity implements View.OnClickListener {

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * This widget's preferences, set in onCreate and read again in onClick to get the event id.
     */
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwidget_configure_dialog);

        appWidgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // All three options share one listener; the query below decides whether the view option or
        // the add option is visible.
        findViewById(R.id.widgetDialogGoAddEvent).setOnClickListener(this);
        findViewById(R.id.widgetDialogGoViewEvent).setOnClickListener(this);
        findViewById(R.id.widgetDialogGoSetting).setOnClickListener(this);

        // get event id
        preferences = AppWidgetPrefs.getPreferences(this, appWidgetId);
        // 0 when no event is stored yet, in which case the query looks up _id=0.
        long eventId = preferences.getLong("app_widget_dday_event_id", 0);

        // offer viewing the event if it exists, adding one otherwise
        final String where = "" + "_id" + "=" + eventId;
        String[] projection = new String[] {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.RRULE};

        Cursor cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection,
                where, null, null);
        if(cursor != null) {
            // A row means the linked event still exists, so it can be viewed instead of added.
            if(cursor.getCount() > 0) {
                findViewById(R.id.widgetDialogGoViewEvent).setVisibility(View.VISIBLE);
                findViewById(R.id.widgetDialogGoAddEvent).setVisibility(View.GONE);
            } else {
                findViewById(R.id.widgetDialogGoViewEvent).setVisibility(View.GONE);
                findViewById(R.id.widgetDialogGoAddEvent).setVisibility(View.VISIBLE);
            }
            cursor.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.widgetDialogGoAddEvent: {
                // This case returns instead of breaking, so the finish() after the switch is
                // skipped and the dialog stays open until onActivityResult.
                Intent intent = ComponentActivity.createInsertIntent(this);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Request code 4096 is matched in onActivityResult.
                startActivityForResult(intent, 4096);
                return;
            }
            case R.id.widgetDialogGoViewEvent: {
                long eventId = preferences.getLong("app_widget_dday_event_id", 0);

                // query the event's start and end time
                long time = -1;
                // Both times stay -1 if the event is not found, and are passed to the view intent
                // that way.
                long endTime = -1;
                String where = "" + CalendarContract.Events._ID + "=" + eventId;
                String[] projection = new String[] {
                        CalendarContract.Events._ID,
                        CalendarContract.Events.TITLE,
                        CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND,
                        CalendarContract.Events.DURATION};

                Cursor cursor = getContentResolver().query(Uri.parse("content://com.android.calendar/events"), projection,
                        where, null, null);
                if(cursor != null) {
                    cursor.moveToFirst();

                    if(cursor.getCount() > 0) {
                        time = cursor.getLong(2);
                        endTime = cursor.getLong(3);
                        String duration = cursor.getString(4);

                        // For events that store DURATION instead of DTEND, the end is start plus
                        // duration; for example, "PT1H" gives time + 3,600,000 ms.
                        if(!TextUtils.isEmpty(duration)) {
                            try {
                                endTime = new Dur(duration).getTime(new Date(time)).getTime();
                            } catch (IllegalArgumentException e) {
                                // If the duration cannot be parsed, endTime keeps the DTEND value
                                // read above.
                                Logger.error(e);
                            }
                        }
                    }
                    cursor.close();
                }

                Intent intent = ComponentActivity.createViewIntent(this, eventId, time, endTime);
                ComponentActivity.setDestination(intent, 3);
                ComponentActivity.setIncomingSource(intent, "\ub514\ub370\uc774\uc704\uc82f");
                startActivity(intent);
                break;
            }
            case R.id.widgetDialogGoSetting: {
                Intent intent = new Intent(this, AppWidgetDdayConfigurationActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // CLEAR_TOP brings back an existing configuration screen in this task instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

        // close dialog
        finish();
    }

    /**
     * Handles the result of the add-event request. The dialog closes for any result code, but the
     * event id is stored and RESULT_OK is set only when the editor returns RESULT_OK with a
     * non-zero id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug("requestCode=" + requestCode + ", resultCode=" + resultCode);
        switch (requestCode) {
            case 4096:
                if(resultCode == RESULT_OK) {
                    // A missing id reads as 0, and the dialog then closes without changing the
                    // widget.
                    long eventId = data.getLongExtra("component_id", 0);
                    if(eventId == 0) {
                        finish();
                        return;
                    }
                    AppWidgetPrefs.getPreferences(this, appWidgetId).edit()
                            .putLong("app_widget_dday_event_id", eventId)
                            .commit();

                    // broadcast update intent
                    Intent bconfigIntent = new Intent("net.daum.android.solcalendar.appwidget.dday.updated");
                    bconfigIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    sendBroadcast(bconfigIntent);

                    //return RESULT_OK
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // The widget id is returned with RESULT_OK to whoever started this dialog.
                    setResult(RESULT_OK, resultValue);
                }
                finish();
                break;
            default:
                break;
        }
    }
}
