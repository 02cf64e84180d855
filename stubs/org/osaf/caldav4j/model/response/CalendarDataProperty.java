// Stand-in for caldav4j (not served by any registry): the C:calendar-data property of a
// response; its text (getPropertyAsString / getElement) is the iCalendar object.
package org.osaf.caldav4j.model.response;

import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;
import org.w3c.dom.Element;

public class CalendarDataProperty extends BaseProperty {

	public CalendarDataProperty(ResponseEntity response, Element element) {
		super(response, element);
	}
}
