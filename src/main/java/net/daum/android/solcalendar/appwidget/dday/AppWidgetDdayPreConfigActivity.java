/*
 * First step when adding a D-day widget: it opens the event editor straight away. Once an event is
 * saved, it stores the event's id in that widget's preferences, broadcasts the update action,
 * reports RESULT_OK with the widget id and opens the configuration screen. Until then the result
 * stays RESULT_CANCELED, so leaving the editor without saving ends the setup as cancelled.
 */
package net.daum.android.solcalendar.appwidget.dday;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;

/**
 * Lets the user create the event for a new D-day AppWidget, then opens its configuration screen.
 */
public class AppWidgetDdayPreConfigActivity extends Activity {

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // A widget configure activity that ends with RESULT_CANCELED makes the host drop the new
        // widget, so cancelled is the default until an event is saved.
        setResult(Activity.RESULT_CANCELED);

        Intent intent = ComponentActivity.createInsertIntent(this);
        ComponentActivity.setIncomingSource(intent, "\ub514\ub370\uc774\uc704\uc82f");
        // Request code 4096 is matched in onActivityResult.
        startActivityForResult(intent, 4096);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug("requestCode=" + requestCode + ", resultCode=" + resultCode);
        switch (requestCode) {
            case 4096:
                if(resultCode == RESULT_OK) {
                    // A missing id reads as 0; the activity then finishes with the cancelled
                    // result set in onCreate.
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
                    setResult(RESULT_OK, resultValue);

                    // Configuration opens as a separate activity after the result is set; finish()
                    // below then closes this step.
                    openConfiguration();
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the configuration screen with the widget id in its extras, which it reads in
     * onCreate.
     */
    private void openConfiguration() {
        Intent intent = new Intent(this, AppWidgetDdayConfigurationActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
