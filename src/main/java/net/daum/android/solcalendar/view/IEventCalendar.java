package net.daum.android.solcalendar.view;

import java.util.List;

import net.daum.android.solcalendar.model.AbstractEventModel;

/**
 * A calendar page that shows the events loaded for its date range.
 */
public interface IEventCalendar extends ICalendar {
	void setEvent(List<AbstractEventModel> events);
}
