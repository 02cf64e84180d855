package net.daum.android.solcalendar.provider;

import android.net.Uri;

/**
 * Content URIs of the app's own holiday provider (authority = the app's package).
 */
public final class Contract {
	public static final String AUTHORITY = "net.daum.android.solcalendar";

	public static final class HolidayEvent {
		public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/holidayevent");
	}

	public static final class HolidayCalendar {
		public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/holidaycalendar");
	}
}
