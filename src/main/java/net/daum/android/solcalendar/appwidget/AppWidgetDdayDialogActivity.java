/*
 * Shows the action menu for a D-day widget that is already placed, with options to add an event,
 * view the tracked event, pick another event or open the widget's style settings. onCreate checks
 * whether the stored event id still has a row and shows either the view option or the add option.
 * Adding or picking starts a child screen and waits in onActivityResult. When that screen returns
 * a nonzero event id, the id and its start and end are stored for the widget, an update is
 * broadcast and the style screen opens. Viewing and settings open their screens and close this one
 * at once.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.view.View;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.ComponentPickerActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.PreferenceUtils;

public class AppWidgetDdayDialogActivity extends Activity implements View.OnClickListener {
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no widget id, and onCreate then calls
	 * finish.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appwidget_configure_dialog);

		Intent i = getIntent();
		appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		findViewById(R.id.widgetDialogGoAddEvent).setOnClickListener(this);
		findViewById(R.id.widgetDialogGoViewEvent).setOnClickListener(this);
		findViewById(R.id.widgetDialogGoSetting).setOnClickListener(this);
		findViewById(R.id.widgetDialogGoChangeEvent).setOnClickListener(this);

		// Kept as a field because onClick reads the stored event id and times from the same
		// preference set.
		preferences = PreferenceUtils.getWidgetPreferences(this, appWidgetId);
		long eventId = preferences.getLong("app_widget_dday_event_id", 0);
		String selection = Events._ID + "=" + eventId;
		String[] projection = new String[] { Events._ID, Events.TITLE, Events.DTSTART, Events.RRULE };

		Cursor c = getContentResolver().query(Events.CONTENT_URI, projection, selection, null, null);
		// Exactly one of the view and add options is visible: view when the stored id still
		// matches an event row, add otherwise, including id 0 when nothing is stored.
		if (c != null) {
			if (c.getCount() > 0) {
				findViewById(R.id.widgetDialogGoViewEvent).setVisibility(View.VISIBLE);
				findViewById(R.id.widgetDialogGoAddEvent).setVisibility(View.GONE);
			} else {
				findViewById(R.id.widgetDialogGoViewEvent).setVisibility(View.GONE);
				findViewById(R.id.widgetDialogGoAddEvent).setVisibility(View.VISIBLE);
			}
			c.close();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.widgetDialogGoAddEvent:
			intent = ComponentActivity.createAddEventIntent(this);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Returns instead of breaking so this screen stays open to receive the result under
			// request code 4096.
			startActivityForResult(intent, 4096);
			return;
		case R.id.widgetDialogGoViewEvent:
			
			ContentResolver cr = getContentResolver();
			long eventId = preferences.getLong("app_widget_dday_event_id", 0);
			long eventStart = preferences.getLong("app_widget_dday_event_start", Long.MAX_VALUE);
			long eventEnd = preferences.getLong("app_widget_dday_event_end", Long.MAX_VALUE);
			
			// Long.MAX_VALUE marks a time that was not stored, and both times are then read from
			// the event row. When DURATION is not empty, the end becomes eventStart plus d.a()
			// after d.a(duration); if that throws, the error is logged and the DTEND value stays.
			// If no row matches, the MAX_VALUE placeholders are passed on unchanged.
			if(eventStart == Long.MAX_VALUE || eventEnd == Long.MAX_VALUE){
				String windowSelection = Events._ID + "=?";
				String[] windowSelArgs = new String[] { String.valueOf(eventId) };
				String[] windowProjection = new String[] { Events.DTSTART, Events.DTEND
																				, Events.DURATION };				
				Cursor queryCursor = cr.query(Events.CONTENT_URI
												, windowProjection, windowSelection,
												windowSelArgs, null);
				if (queryCursor != null) {
					if (queryCursor.moveToFirst() && queryCursor.getCount() > 0) {
						eventStart = queryCursor.getLong(0);
						eventEnd = queryCursor.getLong(1);
						String duration = queryCursor.getString(2);
						if (!TextUtils.isEmpty(duration)) {
							com.android.internal.a.b d = new com.android.internal.a.b();
							try {
								d.a(duration);
								eventEnd = d.a() + eventStart;
							} catch (com.android.internal.a.a_2 e) {
								Logger.e(e);
							}
						}
					} 
					queryCursor.close();
				}	
			}

			intent = ComponentActivity.createViewEventIntent(this, eventId, eventStart, eventEnd);
			ComponentActivity.setLaunchSource(intent, 3);
			ComponentActivity.setTrackingLabel(intent, "디데이위젯");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			this.startActivity(intent);
			break;
		case R.id.widgetDialogGoChangeEvent:
			intent = new Intent();
			intent.setClass(this, ComponentPickerActivity.class);
			// Uses the same request code as adding, so both results go through the single 4096
			// branch in onActivityResult.
			startActivityForResult(intent, 4096);
			return;

		case R.id.widgetDialogGoSetting:
			intent = new Intent(this, AppWidgetDdayConfigurationActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			break;

		}
		// Reached by the view and settings branches and by clicks on ids with no case; add and
		// change return earlier.
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("requestCode=" + requestCode + ", resultCode=" + resultCode);
		switch (requestCode) {
		case 4096:

			if (resultCode == Activity.RESULT_OK) {
				// An id of 0 means no event came back, so the screen closes without touching the
				// stored event.
				long eventId = data.getLongExtra("component_id", 0L);
				if (eventId == 0L) {
					finish();
					return;
				}
				// Missing times are stored as Long.MAX_VALUE, which the style screen and the view
				// option treat as not stored and replace with the event row's values.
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
				// The result carries the widget id back to the screen that started this one.
				setResult(RESULT_OK, i);
				openConfiguration();
			}
			// Also reached for a cancelled result, which only closes the dialog.
			finish();
			break;
		}

	}

	private void openConfiguration() {
		Intent configIntent = new Intent(this, AppWidgetDdayConfigurationActivity.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(configIntent);
	}

}
