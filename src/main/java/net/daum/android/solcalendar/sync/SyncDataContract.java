/*
 * Names the provider columns this sync stores its server tags in: the calendar CTAG in CAL_SYNC1
 * and the event ETAG in SYNC_DATA1.
 */
package net.daum.android.solcalendar.sync;

import com.android.internal.provider.CompatibleCalendarContract;

public class SyncDataContract {

	public static final class CalendarsSyncData implements CalendarsSyncDataColumns {
		/**
		 * The private constructor keeps this class as a holder of the constant only.
		 */
		private CalendarsSyncData() {}
	}

	protected interface CalendarsSyncDataColumns {
		public static final String CTAG = CompatibleCalendarContract.Calendars.CAL_SYNC1;
	}

	public static final class EventsSyncData implements EventsSyncDataColumns {
		private EventsSyncData() {}
	}

	protected interface EventsSyncDataColumns {
		public static final String ETAG = CompatibleCalendarContract.Events.SYNC_DATA1;
	}

}
