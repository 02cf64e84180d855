package net.daum.android.solcalendar.caldav;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;

import org.osaf.caldav4j.model.request.CalDAVReportRequest;
import org.osaf.caldav4j.model.request.PropProperty;

/**
 * Bodies of the CalDAV REPORT requests (RFC 4791) the controller sends.
 */
public class CalDAVQuery {
	private static final String DAV = "DAV:";
	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

	/* calendar-multiget: ETag and calendar data of each href */
	public static CalDAVReportRequest multiget(List<String> hrefs) {
		PropProperty multiget = new PropProperty(CALDAV, "C", "calendar-multiget");
		PropProperty prop = new PropProperty(DAV, "D", "prop");
		prop.addChild(new PropProperty(DAV, "D", "getetag"));
		prop.addChild(new PropProperty(CALDAV, "C", "calendar-data"));
		multiget.addChild(prop);
		for (String href : hrefs) {
			PropProperty h = new PropProperty(DAV, "D", "href");
			h.setTextContent(href);
			multiget.addChild(h);
		}
		return multiget;
	}

	/* calendar-query: ETags (and hrefs) of the events overlapping [start, end) */
	public static CalDAVReportRequest timeRange(Date start, Date end) {
		PropProperty range = new PropProperty(CALDAV, "C", "time-range");
		range.setAttribute("start", utc(start));
		range.setAttribute("end", utc(end));
		PropProperty event = compFilter(Component.VEVENT);
		event.addChild(range);
		return etags(event);
	}

	/* calendar-query: ETags (and hrefs) of all the tasks (VTODO) */
	public static CalDAVReportRequest todos() {
		return etags(compFilter(Component.VTODO));
	}

	/* calendar-query: ETags (and hrefs) of the resources whose component matches the filter */
	private static CalDAVReportRequest etags(PropProperty componentFilter) {
		PropProperty query = new PropProperty(CALDAV, "C", "calendar-query");
		PropProperty prop = new PropProperty(DAV, "D", "prop");
		prop.addChild(new PropProperty(DAV, "D", "getetag"));
		query.addChild(prop);

		PropProperty calendar = compFilter(Calendar.VCALENDAR);
		calendar.addChild(componentFilter);
		PropProperty filter = new PropProperty(CALDAV, "C", "filter");
		filter.addChild(calendar);
		query.addChild(filter);
		return query;
	}

	private static PropProperty compFilter(String name) {
		PropProperty filter = new PropProperty(CALDAV, "C", "comp-filter");
		filter.setAttribute("name", name);
		return filter;
	}

	/* e.g. 20140301T000000Z */
	private static String utc(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
