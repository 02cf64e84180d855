// Stand-in for caldav4j (not served by any registry): a calendar collection on a CalDAV server
// (RFC 4791). Adds events with PUT, finds them by UID with a calendar-query REPORT and writes
// edits back with PUT If-Match. Subclasses say how one resource and its ETag are fetched.
package org.osaf.caldav4j;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.osaf.caldav4j.exceptions.CalDAV4JException;
import org.osaf.caldav4j.exceptions.ResourceNotFoundException;
import org.osaf.caldav4j.methods.CalDAV4JMethodFactory;
import org.osaf.caldav4j.methods.CalDAVReportMethod;
import org.osaf.caldav4j.methods.HttpClient;
import org.osaf.caldav4j.model.request.PropProperty;
import org.osaf.caldav4j.model.response.CalDAVResponse;

public abstract class CalDAVCollection {

	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

	private HostConfiguration hostConfiguration;
	private CalDAV4JMethodFactory methodFactory;
	private String calendarCollectionRoot;

	public HostConfiguration getHostConfiguration() {
		return hostConfiguration;
	}

	public void setHostConfiguration(HostConfiguration hostConfiguration) {
		this.hostConfiguration = hostConfiguration;
	}

	public CalDAV4JMethodFactory getMethodFactory() {
		return methodFactory;
	}

	public void setMethodFactory(CalDAV4JMethodFactory methodFactory) {
		this.methodFactory = methodFactory;
	}

	/** Path of the collection on the server (requests go to it and below it). */
	public String getCalendarCollectionRoot() {
		return calendarCollectionRoot;
	}

	public void setCalendarCollectionRoot(String path) {
		calendarCollectionRoot = path;
	}

	/** The ETag of the resource at href; "" when unknown (then writes are unconditional). */
	protected abstract String getETag(HttpClient httpClient, String href) throws CalDAV4JException;

	/** The resource at href with its calendar data and ETag, or null. */
	protected abstract CalDAVResource getCalDAVResourceFromServer(HttpClient httpClient, String href)
			throws CalDAV4JException;

	/** PUT {root}/{UID}.ics as a new resource (If-None-Match: *). */
	public void add(HttpClient httpClient, VEvent vevent, VTimeZone timezone) throws CalDAV4JException {
		Calendar calendar = new Calendar();
		calendar.getProperties().add(new ProdId("-//CalDAV4J stand-in//EN"));
		calendar.getProperties().add(Version.VERSION_2_0);
		calendar.getProperties().add(CalScale.GREGORIAN);
		if (timezone != null)
			calendar.getComponents().add(timezone);
		calendar.getComponents().add(vevent);
		String root = getCalendarCollectionRoot();
		String dir = root.endsWith("/") ? root : root + "/";
		put(httpClient, calendar, dir + vevent.getUid().getValue() + ".ics", null);
	}

	/** Replaces the master VEVENT (no RECURRENCE-ID) of the resource holding its UID. */
	public void updateMasterEvent(HttpClient httpClient, VEvent vevent, VTimeZone timezone)
			throws CalDAV4JException {
		CalDAVResource resource = findResourceByUid(httpClient, vevent.getUid().getValue());
		Calendar calendar = resource.getCalendar();
		ComponentList components = calendar.getComponents();
		for (Object o : components.getComponents(Component.VEVENT).toArray())
			if (((VEvent) o).getRecurrenceId() == null)
				components.remove(o);
		components.add(vevent);
		if (timezone != null && !hasTimeZone(calendar, timezone))
			components.add(0, timezone);
		String etag = resource.getETag();
		put(httpClient, calendar, resource.getHref(), etag != null ? etag : getETag(httpClient, resource.getHref()));
	}

	public Calendar getCalendarForEventUID(HttpClient httpClient, String uid)
			throws CalDAV4JException, ResourceNotFoundException {
		return findResourceByUid(httpClient, uid).getCalendar();
	}

	// calendar-query with a UID prop-filter (substring match), then the exact UID is checked
	private CalDAVResource findResourceByUid(HttpClient httpClient, String uid) throws CalDAV4JException {
		PropProperty query = new PropProperty(CALDAV, "C", "calendar-query");
		PropProperty prop = new PropProperty("DAV:", "D", "prop");
		prop.addChild(new PropProperty("DAV:", "D", "getetag"));
		query.addChild(prop);
		PropProperty filter = new PropProperty(CALDAV, "C", "filter");
		PropProperty calendarFilter = compFilter(Calendar.VCALENDAR);
		PropProperty eventFilter = compFilter(Component.VEVENT);
		PropProperty uidFilter = new PropProperty(CALDAV, "C", "prop-filter");
		uidFilter.setAttribute("name", Property.UID);
		PropProperty match = new PropProperty(CALDAV, "C", "text-match");
		match.setAttribute("collation", "i;octet");
		match.setTextContent(uid);
		uidFilter.addChild(match);
		eventFilter.addChild(uidFilter);
		calendarFilter.addChild(eventFilter);
		filter.addChild(calendarFilter);
		query.addChild(filter);

		CalDAVReportMethod report = getMethodFactory().createCalDAVReportMethod();
		report.setPath(getCalendarCollectionRoot());
		report.setReportRequest(query);
		execute(httpClient, report);
		for (Enumeration<CalDAVResponse> e = report.getResponses(); e.hasMoreElements();) {
			CalDAVResponse response = e.nextElement();
			if (response.getHref() == null || response.getStatusCode() != HttpStatus.SC_OK)
				continue;
			CalDAVResource resource = getCalDAVResourceFromServer(httpClient, response.getHref());
			if (resource != null && resource.getCalendar() != null)
				for (Object o : resource.getCalendar().getComponents(Component.VEVENT))
					if (((VEvent) o).getUid() != null && uid.equals(((VEvent) o).getUid().getValue()))
						return resource;
		}
		throw new ResourceNotFoundException("No event with UID " + uid + " in " + getCalendarCollectionRoot());
	}

	private static PropProperty compFilter(String name) {
		PropProperty filter = new PropProperty(CALDAV, "C", "comp-filter");
		filter.setAttribute("name", name);
		return filter;
	}

	private static boolean hasTimeZone(Calendar calendar, VTimeZone timezone) {
		for (Object o : calendar.getComponents(Component.VTIMEZONE))
			if (((VTimeZone) o).getTimeZoneId().equals(timezone.getTimeZoneId()))
				return true;
		return false;
	}

	// etag null: create only (If-None-Match: *); "": unconditional; else If-Match
	private void put(HttpClient httpClient, Calendar calendar, String path, String etag)
			throws CalDAV4JException {
		PutMethod put = new PutMethod();
		put.setPath(path);
		if (etag == null)
			put.setRequestHeader("If-None-Match", "*");
		else if (etag.length() > 0)
			put.setRequestHeader("If-Match", etag);
		try {
			StringWriter ics = new StringWriter();
			new CalendarOutputter(false).output(calendar, ics);
			put.setRequestEntity(new StringRequestEntity(ics.toString(), "text/calendar", "UTF-8"));
			int code = execute(httpClient, put);
			if (code != HttpStatus.SC_CREATED && code != HttpStatus.SC_NO_CONTENT && code != HttpStatus.SC_OK)
				throw new CalDAV4JException("PUT " + path + " failed: " + put.getStatusLine());
		} catch (IOException | net.fortuna.ical4j.model.ValidationException e) {
			throw new CalDAV4JException("Problem writing " + path, e);
		} finally {
			put.releaseConnection();
		}
	}

	private int execute(HttpClient httpClient, HttpMethod method) throws CalDAV4JException {
		try {
			return httpClient.executeMethod(getHostConfiguration(), method);
		} catch (IOException e) {
			throw new CalDAV4JException("Problem executing method", e);
		}
	}
}
