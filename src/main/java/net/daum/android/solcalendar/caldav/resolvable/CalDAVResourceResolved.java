package net.daum.android.solcalendar.caldav.resolvable;

import net.daum.android.solcalendar.caldav.exception.IcsParseException;

import org.osaf.caldav4j.CalDAVResource;
import org.osaf.caldav4j.model.response.CalDAVResponse;

/**
 * One calendar-multiget response (calendar data, ETag, href) as a caldav4j resource.
 */
public class CalDAVResourceResolved extends CalDAVResource {

	public CalDAVResourceResolved(CalDAVResponse res) throws IcsParseException {
		super(new CalendarDataPropertyProxy(res.getCalendarDataProperty()).getCalendar(), res.getETag(), res.getHref());
	}
}
