// Stand-in for caldav4j (not served by any registry): orders calendars by the DTSTART of their
// first VEVENT; calendars without one go last.
package org.osaf.caldav4j.util;

import java.util.Comparator;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

public class CalendarComparator implements Comparator<Calendar> {

	@Override
	public int compare(Calendar a, Calendar b) {
		return Long.compare(start(a), start(b));
	}

	private static long start(Calendar calendar) {
		VEvent event = (VEvent) calendar.getComponent(Component.VEVENT);
		return event == null || event.getStartDate() == null ? Long.MAX_VALUE : event.getStartDate().getDate().getTime();
	}
}
