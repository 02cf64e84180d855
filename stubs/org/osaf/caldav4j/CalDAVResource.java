// Stand-in for caldav4j (not served by any registry): one calendar object resource on the
// server (its iCalendar data, ETag and href).
package org.osaf.caldav4j;

import net.fortuna.ical4j.model.Calendar;

public class CalDAVResource {

	private final Calendar calendar;
	private final String eTag;
	private final String href;

	public CalDAVResource(Calendar calendar, String eTag, String href) {
		this.calendar = calendar;
		this.eTag = eTag;
		this.href = href;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public String getETag() {
		return eTag;
	}

	public String getHref() {
		return href;
	}
}
