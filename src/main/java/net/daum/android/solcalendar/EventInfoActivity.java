/*
 * Shows one calendar event in a popup activity by hosting EventInfoFragment in its container.
 * Plain launches pass their extras straight to the fragment as arguments. A VIEW intent for a
 * calendar provider event URI first queries the event through EventModelHelper, then loads that
 * day's instances with EventLoader to find the matching begin and end, and only then starts the
 * fragment. Observer notifications with id 2000 are forwarded to the fragment's edit launch.
 */
package net.daum.android.solcalendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import net.daum.android.solcalendar.common.ObserverNotifyData;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.util.DebugUtils;

public class EventInfoActivity extends BasePopupCalendarActivity {
	private static final String TAG = EventInfoActivity.class.getSimpleName();
	public static final String EVENT_MODEL = "event_model";
	private EventInfoFragment mEventInfoFragment;

	/**
	 * Carries the whole event as a parcelable extra under EVENT_MODEL. Single-top reuses an
	 * instance already on top instead of stacking a new one.
	 */
	public static Intent newLaunchIntent(Context context, AbstractEventModel event) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, EventInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EVENT_MODEL, event);
		return intent;
	}

	/**
	 * Uses the same event_id, begin and end keys that the query listener writes into the fragment
	 * arguments.
	 */
	public static Intent newLaunchIntent(Context context, long id, long startMillis, long endMillis) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("event_id", id);
		intent.putExtra("begin", startMillis);
		intent.putExtra("end", endMillis);
		intent.setClass(context, EventInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info_container);

		// When the URI was handled, the fragment is started later from the query callback;
		// otherwise the intent extras become its arguments.
		if(!handleIntent()) {
			startFragment(getIntent().getExtras());
		}
	}

	private void startFragment(Bundle bundle) {
		// A fragment already in the container, such as one restored after recreation, is kept with
		// its own arguments. The commit allows state loss, so a call from the async callback after
		// the state is saved does not throw.
		mEventInfoFragment = (EventInfoFragment) getSupportFragmentManager().findFragmentById(R.id.event_info_container);
		if(mEventInfoFragment == null) {
			mEventInfoFragment = new EventInfoFragment();
			mEventInfoFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.event_info_container, mEventInfoFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Handles a VIEW intent for content://com.android.calendar/events/{id}
	 * by querying the event first; returns true if the query was started.
	 */
	private boolean handleIntent() {

		Intent intent = getIntent();

		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null && uri.isHierarchical()) {
				if (uri.getScheme().equals("content") && uri.getHost().equals("com.android.calendar")) {

					List<String> pathSegmentList = uri.getPathSegments();

					// Needs exactly the segments events and an id; a path events/42 gives eventId
					// 42.
					if (pathSegmentList.size() == 2 && pathSegmentList.get(0).equals("events")) {

						try {
							long eventId = Long.parseLong(pathSegmentList.get(1));

							// A negative id, like an unparsable one, falls through to false, so
							// the fragment starts from the raw extras.
							if (eventId >= 0) {
								uri = ContentUris.withAppendedId(CompatibleCalendarContract.Events.CONTENT_URI, eventId);

								EventModelHelper helper = new EventModelHelper(this, new EventModelListenerImpl(this));
								helper.startQuery(64, uri);
								return true;
							}

						} catch (NumberFormatException e) {
							DebugUtils.e(TAG, e);
						}

					}

				}
			}
		}
		return false;
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		if (data instanceof ObserverNotifyData) {
			ObserverNotifyData notifyData = (ObserverNotifyData) data;

			if(notifyData.id == 2000 && mEventInfoFragment != null) {
				mEventInfoFragment.launchEditActivity();
			}
		}
	}

	private static class EventModelListenerImpl implements EventModelHelper.EventModelListener {
		private EventInfoActivity mActivity;

		EventModelListenerImpl(EventInfoActivity activity) {
			mActivity = activity;
		}

		@Override
		public void onFinishQueryMode(EventModel model) {
			// Finds the event's start day in its own time zone, using UTC when none is set, and
			// loads that single day's instances. It then passes the begin and end of the instance
			// with the same id to the fragment.
			final long originalId = model.id;

			String tz = model.eventTimeZone;
			if(TextUtils.isEmpty(tz)) tz = Time.TIMEZONE_UTC;
			Time startTime = new Time(tz);
			startTime.set(model.dTstart);
			final long eventDay = Time.getJulianDay(startTime.toMillis(false), startTime.gmtoff);

			final ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();

			final EventLoader loader = new EventLoader(mActivity);
			// The loader's thread is started here and stopped in the completion runnable once
			// loading has finished.
			loader.startBackgroundThread();

			Runnable onCompleteRunnable = new Runnable() {

				@Override
				public void run() {
					
					loader.stopBackgroundThread();
					
					// If no loaded instance has the queried id, no fragment is started and the
					// container stays empty.
					if(events != null && events.size() > 0) {
						for(AbstractEventModel event : events) {
							if(event.id == originalId) {
								// The launch extras are reused when present, with the three keys
								// added or overwritten.
								Bundle bundle = mActivity.getIntent().getExtras();
								if(bundle == null) {
									bundle = new Bundle();
								}
								bundle.putLong("event_id", originalId);
								bundle.putLong("begin", event.startMillis);
								bundle.putLong("end", event.endMillis);
								
								mActivity.startFragment(bundle);
								return;
							}
						}
					}

				}
			};

			loader.loadEventsInBackground(events, (int) eventDay, 1,
					onCompleteRunnable, null);
		}

		@Override
		public void onFinishQueryCalendarList(ArrayList<CalendarModel> mCalendarModels) {
		}
	}
}
