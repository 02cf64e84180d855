package net.daum.android.solcalendar.caldav.resolvable;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;

import org.apache.commons.lang.StringUtils;

/**
 * Decides whether a VEVENT may be stored or sent, repairing small defects in place.
 */
public class VEventValidationResolver {

	/* false without UID or DTSTART; drops a DURATION next to DTEND and a DTEND not after DTSTART */
	public static boolean resolve(VEvent event) {
		if (event == null || event.getUid() == null || StringUtils.isBlank(event.getUid().getValue()))
			return false;
		DtStart start = event.getStartDate();
		if (start == null || start.getDate() == null)
			return false;
		DtEnd end = event.getEndDate(false);
		if (end != null) {
			if (event.getDuration() != null)
				event.getProperties().remove(event.getDuration());
			if (end.getDate() == null || !end.getDate().after(start.getDate()))
				event.getProperties().remove(end);
		}
		return true;
	}
}
