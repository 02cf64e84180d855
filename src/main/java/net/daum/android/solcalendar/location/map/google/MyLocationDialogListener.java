package net.daum.android.solcalendar.location.map.google;

import android.app.Dialog;

import net.daum.android.solcalendar.util.SettingsUtil;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * "Use my location?": yes is kept (the question is not asked again); no hides the device's
 * position on the map.
 */
class MyLocationDialogListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
	private final GoogleMapActivity activity;

	MyLocationDialogListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(Dialog dialog, int which, int position) {
		if (which == CustomPopupDialogBuilder.ButtonType.POSITIVE) {
			SettingsUtil.setMyLocationConfirmed(activity.getApplicationContext(), true);
		} else if (which == CustomPopupDialogBuilder.ButtonType.NEGATIVE) {
			activity.map.setMyLocationEnabled(false);
		}
	}
}
