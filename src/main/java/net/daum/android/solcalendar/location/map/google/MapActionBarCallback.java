package net.daum.android.solcalendar.location.map.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.actionbar.ActionBar;

/**
 * The map screen's bar: done returns the marked place (extra locationHistory) as the result;
 * cancel leaves with the result cancelled.
 */
class MapActionBarCallback implements ActionBar.OnActionBarEventListener {
	private final GoogleMapActivity activity;
	private final Context context;

	MapActionBarCallback(GoogleMapActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onAction(int actionType, Object... objects) {
		if (actionType == ActionBar.ACTION_DONE) {
			returnLocation(activity, context);
		} else if (actionType == ActionBar.ACTION_CANCEL) {
			activity.finish();
		}
	}

	/** Without a marked place the user is told to pick one first. */
	static void returnLocation(GoogleMapActivity activity, Context context) {
		if (activity.locationHistory == null) {
			Toast.makeText(context, R.string.write_location_map_induction_click, Toast.LENGTH_SHORT).show();
			return;
		}
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("locationHistory", activity.locationHistory));
		activity.finish();
	}
}
