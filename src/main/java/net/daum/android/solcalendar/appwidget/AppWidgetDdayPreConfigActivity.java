/*
 * Runs when a D-day widget is first placed and asks whether to track an existing event or create a
 * new one. It stores the chosen event for the widget and hands over to the style screen. The
 * result stays RESULT_CANCELED until an event id comes back, and only then becomes RESULT_OK with
 * the widget id, so leaving early cancels the placement.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.ComponentPickerActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.PreferenceUtils;

public class AppWidgetDdayPreConfigActivity extends Activity implements View.OnClickListener {
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			appWidgetId = intentExtras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// The widget host treats a configuration screen that ends without RESULT_OK as cancelled
		// and drops the widget, so cancelled is the default until an event is stored.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.appwidget_dday_pick_option);
		findViewById(R.id.existing).setOnClickListener(this);
		findViewById(R.id.add).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.existing:
			pickExistingEvent();
			break;
		case R.id.add:
			addNewEvent();
			break;
		}
	}

	private void addNewEvent() {
		Intent intent = ComponentActivity.createAddEventIntent(this);
		ComponentActivity.setTrackingLabel(intent, "디데이위젯");
		// Picking and adding share request code 4096 and are handled by one branch of
		// onActivityResult.
		startActivityForResult(intent, 4096);
	}

	private void pickExistingEvent() {
		Intent intent = new Intent();
		intent.setClass(this, ComponentPickerActivity.class);
		startActivityForResult(intent, 4096);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("requestCode=" + requestCode + ", resultCode=" + resultCode);
		switch (requestCode) {
		case 4096:

			if (resultCode == Activity.RESULT_OK) {
				long eventId = data.getLongExtra("component_id", 0L);
				// An id of 0 means no event was chosen; the screen closes with the RESULT_CANCELED
				// set in onCreate.
				if (eventId == 0L) {
					finish();
					return;
				}
				long eventStart = data.getLongExtra("beginTime", Long.MAX_VALUE);
				long eventEnd = data.getLongExtra("endTime", Long.MAX_VALUE);

				PreferenceUtils.getWidgetPreferences(this, appWidgetId).edit()
							.putLong("app_widget_dday_event_id", eventId)
							.putLong("app_widget_dday_event_start", eventStart)
							.putLong("app_widget_dday_event_end", eventEnd).commit();

				Intent intent = new Intent("net.daum.android.solcalendar.appwidget.dday.updated");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				sendBroadcast(intent);

				Intent i = new Intent();
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, i);
				// The style screen is started before finish so the user continues there with the
				// same widget id.
				openConfiguration();

			}
			finish();
			break;
		}

	}

	private void openConfiguration() {
		Intent configIntent = new Intent(this, AppWidgetDdayConfigurationActivity.class);
		Bundle b = new Bundle();
		b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id travels in a Bundle through putExtras; the style screen reads it back with
		// getExtras().getInt.
		configIntent.putExtras(b);
		startActivity(configIntent);
	}
}
