/*
 * Wraps one calendar-data property and parses its element's text into an ical4j Calendar with
 * IcsReader.
 */
package net.daum.android.solcalendar.caldav.resolvable;

import net.daum.android.solcalendar.caldav.exception.IcsParseException;
import net.daum.android.solcalendar.file.IcsReader;
import net.fortuna.ical4j.model.Calendar;

import org.osaf.caldav4j.model.response.CalendarDataProperty;

/**
 * Reads the iCalendar text of a C:calendar-data property through the app's tolerant reader.
 */
public class CalendarDataPropertyProxy {

	private final CalendarDataProperty mProperty;

	public CalendarDataPropertyProxy(CalendarDataProperty property) {
		mProperty = property;
	}

	public Calendar getCalendar() throws IcsParseException {
		// A missing property or element becomes an IcsParseException, so callers handle absent
		// data the same way as unreadable data.
		if (mProperty == null || mProperty.getElement() == null)
			throw new IcsParseException("No calendar data");
		return new IcsReader().read(mProperty.getElement().getTextContent());
	}
}
