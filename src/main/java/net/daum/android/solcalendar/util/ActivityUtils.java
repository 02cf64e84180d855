/*
 * Applies the slide and zoom animation pairs used when an activity opens or closes; each call
 * belongs right after startActivity or finish.
 */
package net.daum.android.solcalendar.util;

import android.app.Activity;

import net.daum.android.solcalendar.R;

public final class ActivityUtils {

	public static void overrideStartActivity(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_from_right_to_left, R.anim.zoom_out);
	}
	
	public static void overrideActivityFinish(Activity activity) {
		activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_from_left_to_right);
	}
	
}
