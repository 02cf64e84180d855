// Stand-in for caldav4j (not served by any registry): small ical4j helpers.
package org.osaf.caldav4j.util;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;

public class ICalendarUtils {

	public static void addOrReplaceProperty(Component component, Property property) {
		Property old = component.getProperty(property.getName());
		if (old != null)
			component.getProperties().remove(old);
		component.getProperties().add(property);
	}

	/**
	 * Midnight of year/month (0-based)/day, lenient (day 0 = last day of the previous month), in
	 * timezone, else in UTC when utc is set, else in the default zone.
	 */
	public static DateTime createDateTime(int year, int month, int day, TimeZone timezone, boolean utc) {
		java.util.TimeZone zone = timezone != null ? timezone
				: utc ? java.util.TimeZone.getTimeZone("UTC") : java.util.TimeZone.getDefault();
		java.util.Calendar calendar = java.util.Calendar.getInstance(zone);
		calendar.clear();
		calendar.set(year, month, day);
		DateTime dateTime = new DateTime(calendar.getTime());
		if (timezone != null)
			dateTime.setTimeZone(timezone);
		else
			dateTime.setUtc(utc);
		return dateTime;
	}
}
