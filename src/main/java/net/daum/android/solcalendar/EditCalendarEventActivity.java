/*
 * Hosts EditEventFragment in a popup-style activity and passes the launching intent's extras to it
 * as its arguments. The static builders put the event id, begin and end millis into the intent;
 * for a new event they also add a title and an all-day flag. An event action of type 3 closes the
 * activity, and activity results are also passed on to the fragment.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class EditCalendarEventActivity extends BasePopupCalendarActivity implements CalendarController.EventActionHandler {

	private EditEventFragment mEditEventFragment;
	public static Intent newLaunchIntent(Context context, long eventId, long start, long end) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, EditCalendarEventActivity.class);
		intent.putExtra("event_id", eventId);
		intent.putExtra("beginTime", start);
		intent.putExtra("endTime", end);
		return intent;
	}

	public static Intent newLaunchIntentClearTask(Context context, long eventId, long start, long end) {
		Intent intent = newLaunchIntent(context, eventId, start, end);
		// Starts the editor in a fresh task with any activities in the old task cleared; leaving
		// it returns to the home screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		return intent;
	}
	
	// Launches the editor for a new event (id -1)
	public static Intent newLaunchIntent(Context context, long startTime, long endTime, String title, boolean allDay) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, EditCalendarEventActivity.class);
		intent.putExtra("event_id", -1L);
		intent.putExtra("beginTime", startTime);
		intent.putExtra("endTime", endTime);
		intent.putExtra("title", title);
		intent.putExtra("allDay", allDay);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_event_container);
		
		// After recreation the fragment manager has already restored the fragment, so a new one is
		// made only when none is found, which avoids stacking two editors.
		mEditEventFragment = (EditEventFragment) getSupportFragmentManager().findFragmentById(R.id.edit_event_container);
		if (mEditEventFragment == null) {
			mEditEventFragment = new EditEventFragment();
			mEditEventFragment.setArguments(getIntent().getExtras());
			// Allowing state loss lets the commit go through even after state has been saved, at
			// the cost of the transaction possibly being dropped.
			getSupportFragmentManager().beginTransaction().replace(R.id.edit_event_container, mEditEventFragment).commitAllowingStateLoss();
		}
	}
	
	@Override
	public void handleEventAction(CalendarController.EventActionInfo eventInfo) {
		if (eventInfo.eventType == 3) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result is passed to the fragment as well, once onCreate has set mEditEventFragment.
		if (mEditEventFragment != null) {
			mEditEventFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
