/*
 * Wraps a CalDAV collection around a ready CalDAVHttpClient and sends WebDAV and CalDAV requests
 * to the current calendar collection root: PROPFIND discovery, REPORT queries, MKCALENDAR, DELETE,
 * and event add and update. The collection root is shared state. setClient seeds it from the
 * profile, getCurrentUserPrincipal and getCalendarHomeSet overwrite it from server answers, and
 * later requests build their paths from it, so running discovery first makes later calls reach the
 * discovered locations. Event fetches take two passes: a time-range REPORT collects hrefs, then
 * chunked multiget REPORTs fetch the events. Several transport failures are logged and returned as
 * a status code, -1 or an empty result, while report-based calls throw CalDAV4JException.
 */
package net.daum.android.solcalendar.caldav;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;

import net.daum.android.solcalendar.caldav.entities.CalDAVCalendar;
import net.daum.android.solcalendar.caldav.entities.CalDAVEvent;
import net.daum.android.solcalendar.caldav.exception.CalDAVProtocolException;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfile;
import net.daum.android.solcalendar.caldav.resolvable.CalDAVResourceResolved;
import net.daum.android.solcalendar.caldav.resolvable.PropFindMethodResolved;
import net.daum.android.solcalendar.caldav.resolvable.VEventValidationResolver;
import net.daum.android.solcalendar.util.DebugUtils;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.DtStamp;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.util.QName;
import org.osaf.caldav4j.CalDAVCollection;
import org.osaf.caldav4j.CalDAVResource;
import org.osaf.caldav4j.exceptions.CalDAV4JException;
import org.osaf.caldav4j.exceptions.ResourceNotFoundException;
import org.osaf.caldav4j.methods.CalDAV4JMethodFactory;
import org.osaf.caldav4j.methods.CalDAVReportMethod;
import org.osaf.caldav4j.methods.DeleteMethod;
import org.osaf.caldav4j.methods.HttpClient;
import org.osaf.caldav4j.methods.MkCalendarMethod;
import org.osaf.caldav4j.model.request.CalDAVReportRequest;
import org.osaf.caldav4j.model.request.PropProperty;
import org.osaf.caldav4j.model.response.CalDAVResponse;
import org.osaf.caldav4j.model.util.PropertyFactory;
import org.osaf.caldav4j.util.CalendarComparator;
import org.osaf.caldav4j.util.ICalendarUtils;
import org.w3c.dom.NodeList;

public class CalDAVHttpClientController extends CalDAVCollection {
	private static final String TAG = "CalDAVHttpClientController";
	
	/**
	 * One fetch collects at most 2000 hrefs from a time-range query and requests them 500 per
	 * multiget. A fetch therefore sends at most four multiget REPORTs after the query.
	 */
	static final int MULTIGET_CHUNK_SIZE = 500;
	static final int MULTIGET_TOTAL_LIMIT_SIZE = 2000;
	
	/* member variable - http client */
	private CalDAVHttpClient mClient = null;
	
	/**
	 * Returns an empty string without contacting the server.
	 */
	@Override
	@Deprecated
	protected String getETag(HttpClient httpClient, String href)
			throws CalDAV4JException {
		return "";
	}

	/**
	 * Fetches one resource with a multiget REPORT for just this href, sent through the given
	 * client. When several 200 responses arrive, the last one that resolves is kept. Responses
	 * that fail to resolve are logged, and null is returned when none succeed.
	 */
	@Override
	protected CalDAVResource getCalDAVResourceFromServer(HttpClient httpClient, String href)
			throws CalDAV4JException
	{
		List<String> calendarUris = new ArrayList<String>();
		calendarUris.add(href);
		
		Enumeration<CalDAVResponse> responseEnumeration = report(
				httpClient,
				CalDAVQuery.multiget(calendarUris)
		);
		
		CalDAVResource calDAVResource = null;
		while (responseEnumeration.hasMoreElements()) {
	        	CalDAVResponse response = responseEnumeration.nextElement();
			if (response != null && response.getStatusCode() == 200) {
				try {
					calDAVResource = new CalDAVResourceResolved(response);
				} catch (Exception e) {
					DebugUtils.e(getClass().getSimpleName(), e);
				}
			}
		}
		
		return calDAVResource;
	}
	
	/* constructor */
	public CalDAVHttpClientController(CalDAVHttpClient client) {
		// When the client is null or not ready, the controller gets no client, host configuration
		// or root. The exception is logged, not rethrown.
		if (client != null) {
			try {
				
				setClient(client);
				
			} catch (CalDAVProtocolException e) {
				e.printStackTrace();
				DebugUtils.e(getClass().getSimpleName(), e);
			}
		}
	}
	
	/* get */
	public static CalDAVHttpClientController get(CalDAVHttpClient client) {
		return new CalDAVHttpClientController(client);
	}
	
	/* member method - set client */
	public void setClient(CalDAVHttpClient client) throws CalDAVProtocolException {
		
		// isReady() uses its SSL mode, so the profile's port must be 443 and its host, protocol,
		// root path and user must be set. The controller then copies the client's host
		// configuration and takes the profile's root path as the collection root, replacing any
		// root found earlier by discovery.
		if (!client.isReady())
			throw new CalDAVProtocolException("caldav http client is not ready.");
		
		mClient = client;
		setHostConfiguration(client.getHostConfiguration());
		setMethodFactory(new CalDAV4JMethodFactory());
		setCalendarCollectionRoot(client.getProfile().getRootPath());
	}
	
	/* member method - get client */
	public CalDAVHttpClient getClient() {
		return mClient;
	}
	
	/* member method - delete a special calendar file by path */
	public void deletePath(String path) {
		
		// The response status is not inspected; only transport failures are logged, so a 404 or
		// 403 from the server goes unreported.
		DeleteMethod delete = new DeleteMethod(path);
		
		try {
			mClient.executeMethod(getHostConfiguration(), delete);
		} catch (HttpException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		} catch (IOException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		}
	}
	
	/* member method - delete a component by Uid */
	public void deleteComponentByUid(String uid) throws CalDAV4JException
	{
		
		// A null or empty uid is rejected before any request. Otherwise the path is the collection
		// root plus "/" plus the uid plus ".ics": root /calendars/me with uid abc gives
		// /calendars/me/abc.ics.
		if (uid == null || "".equals(uid))
			throw new CalDAV4JException("Item not found"
							+ getCalendarCollectionRoot() + "/" + uid + ".ics");
		
		deletePath(getCalendarCollectionRoot() + "/" + uid + ".ics");
	}
	
	/* member - make calendar directory for caldav */
	public int mkDirectory(String path)
	{
		
		MkCalendarMethod mk = new MkCalendarMethod();
		mk.setPath(path);
		
		try {
			
			mClient.executeMethod(getHostConfiguration(), mk);
			
		} catch (HttpException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
			return -1;
		}
		
		// Returns 0 for 201 Created, -1 when the request fails to run, and any other server status
		// unchanged, so a 405 stays 405.
		int code = mk.getStatusCode();
		if (code == HttpStatus.SC_CREATED)
			code = 0;
		
		return code;

	}
	
	/* member - sort calendars */
	public List<Calendar> sortByStartDate(List<Calendar> calendars)
	{
		// Sorts the given list in place and returns the same list object.
		Collections.sort(calendars, new CalendarComparator());
		return calendars;
	}
	
	/* member - add event to caldav server */
	public VEvent addEvent(VEvent ve, VTimeZone vtz)
			throws CalDAV4JException {
		// An event that fails validation is returned unchanged, without being sent and without an
		// exception, so the return value does not show whether it reached the server.
		if (VEventValidationResolver.resolve(ve)) {
			try {
				add(mClient, ve, vtz);
			} catch (Exception e) {
				DebugUtils.e(getClass().getSimpleName(), e);
				throw new CalDAV4JException("Problem sending event", e); // the syncer keeps the row dirty
			}
		}
		
		return ve;
	}

	/* member - edit event to caldav server */
	public VEvent editEvent(VEvent ve, VTimeZone vtz)
			throws CalDAV4JException {
		// DTSTAMP is replaced with the current time before validation, so the event passed in is
		// modified even when validation fails and nothing is sent.
		ICalendarUtils.addOrReplaceProperty(ve, new DtStamp());
		if (VEventValidationResolver.resolve(ve)) {
			try {
				updateMasterEvent(mClient, ve, vtz);
			} catch (Exception e) {
				DebugUtils.e(getClass().getSimpleName(), e);
				throw new CalDAV4JException("Problem sending event", e); // the syncer keeps the row dirty
			}
		}
		
		return ve;
	}

	public Calendar getCalendarForEventUID(String uid)
			throws CalDAV4JException, ResourceNotFoundException {
		return super.getCalendarForEventUID(mClient, uid);
	}
	
	/* member - report a special query for caldav */
	public Enumeration<CalDAVResponse> report(HttpClient httpClient, CalDAVReportRequest query)
			throws CalDAV4JException
	{
		// The REPORT targets the current collection root with the controller's host configuration,
		// whichever client executes it. Any failure to execute becomes a CalDAV4JException.
		CalDAVReportMethod reportMethod = getMethodFactory().createCalDAVReportMethod();
		reportMethod.setPath(getCalendarCollectionRoot());
		reportMethod.setReportRequest(query);
		try {
			httpClient.executeMethod(getHostConfiguration(), reportMethod);
		} catch (Exception he) {
			DebugUtils.e(getClass().getSimpleName(), he);
			throw new CalDAV4JException("Problem executing method", he);
		}
		return reportMethod.getResponses();
	}
	
	/* get events for caldav server by month */
	public List<CalDAVEvent> getEventResourcesByMonth(int year, int month) throws CalDAV4JException {

		// The range runs from (year, month, 0) to (year, month + 1, 0), as built by
		// ICalendarUtils.createDateTime.
		Date beginDate = ICalendarUtils.createDateTime(year, month, 0, null, true);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(beginDate);
		calendar.add(GregorianCalendar.MONTH, 1);
		Date endDate = ICalendarUtils.createDateTime(
				year, month + 1, 0,
				null, true);

		return getEventsByMultiget(CalDAVQuery.timeRange(beginDate, endDate));
	}
	
	/* get events for caldav server by time range - month */
	public List<CalDAVEvent> getEventResourcesByTimeRange(int from_year, int from_month, int to_year, int to_month)
			throws CalDAV4JException {
		
		// Only year and month come from each end. Both days are passed as 0, as in the
		// single-month variant.
		Date beginDate = ICalendarUtils.createDateTime(from_year, from_month, 0, null, true);
		Date endDate = ICalendarUtils.createDateTime(to_year, to_month, 0, null, true);
		return getEventsByMultiget(CalDAVQuery.timeRange(beginDate, endDate));
	}

	/* get events for caldav server by time range - time */
	public List<CalDAVEvent> getEventResourcesByTimeRange(java.util.Calendar from, java.util.Calendar to)
		throws CalDAV4JException {

		// Year, month and day-of-month are passed exactly as java.util.Calendar stores them, and
		// the inputs' time of day and time zone are dropped.
		Date beginDate = ICalendarUtils.createDateTime(
				from.get(java.util.Calendar.YEAR),
				from.get(java.util.Calendar.MONTH),
				from.get(java.util.Calendar.DAY_OF_MONTH),
				null, true);
		Date endDate = ICalendarUtils.createDateTime(
				to.get(java.util.Calendar.YEAR),
				to.get(java.util.Calendar.MONTH),
				to.get(java.util.Calendar.DAY_OF_MONTH),
				null, true);
		return getEventsByMultiget(CalDAVQuery.timeRange(beginDate, endDate));
	}
	
	/* split a list into chunks of chunkSize */
	static <T> List<List<T>> getChunkedList(List<T> list, int chunkSize) {
		// Each slice is copied into its own ArrayList, so the chunks do not share storage with the
		// input. For example, 1200 items with chunk size 500 give slices [0,500), [500,1000) and
		// [1000,1200); an empty list gives no chunks.
		List<List<T>> chunkLists = new ArrayList<List<T>>();
        
        int size = list.size();
        for(int i=0; i<size; i+=chunkSize) {
        		chunkLists.add(new ArrayList<T>(list.subList(i, Math.min(size, i+chunkSize))));
        }
        
        return chunkLists;
	}
	
	/* get event list by multiget */
	private List<CalDAVEvent> getEventsByMultiget(CalDAVReportRequest query) throws CalDAV4JException
	{
        	// First pass: the time-range query yields one response per matching resource, and only
        	// its href is kept.
        	Enumeration<CalDAVResponse> e = report(mClient, query);
        	
        	List<String> calendarUris = new ArrayList<String>();
        	// Collection stops at 2000 hrefs even if the server returned more, and responses
        	// without an href are skipped.
        	while(e.hasMoreElements() && calendarUris.size() < MULTIGET_TOTAL_LIMIT_SIZE) {
        		CalDAVResponse response = e.nextElement();
        		String uri = response.getHref();
        		if(uri != null) {
        			calendarUris.add(uri);
        		}
        	}
        	
        	List<CalDAVEvent> eventlist = new ArrayList<CalDAVEvent>();
        	// Second pass: each chunk of up to 500 hrefs is fetched with one multiget REPORT, so
        	// 1200 hrefs need three requests.
        	for(List<String> list : getChunkedList(calendarUris, MULTIGET_CHUNK_SIZE)) {
        		Enumeration<CalDAVResponse> responses = report(mClient, CalDAVQuery.multiget(list));
        		
		while (responses.hasMoreElements()) {
		    	CalDAVResponse response = responses.nextElement();
			// Only 200 responses whose body CalDAVEvent can read become events; the rest are
			// dropped without error.
			if (response.getStatusCode() == 200) {
				CalDAVEvent event = new CalDAVEvent();
				if (event.readResponse(response)) {
					eventlist.add(event);
				}
			}
        		}
        	}
        	return eventlist;
	}

	/* get calendar list - caldav specific */
	public List<CalDAVCalendar> getCalendarCollections() throws CalDAV4JException {
		
		// Depth 1 PROPFIND on the collection root, asking the root and its direct children for
		// type, name, report set, privileges, owner, component set, description, color and ctag.
		PropFindMethodResolved propfind = new PropFindMethodResolved();
		propfind.setPath(getCalendarCollectionRoot());
		
		PropProperty propFindTag = PropertyFactory.createProperty("propfind");

		PropProperty prop = new PropProperty("DAV:", "D", "prop");
		prop.addChild(new PropProperty("DAV:", "D", "resourcetype"));
		prop.addChild(new PropProperty("DAV:", "D", "displayname"));
		prop.addChild(new PropProperty("DAV:", "D", "supported-report-set"));
		prop.addChild(new PropProperty("DAV:", "D", "current-user-privilege-set"));
		prop.addChild(new PropProperty("DAV:", "D", "owner"));
		prop.addChild(new PropProperty("urn:ietf:params:xml:ns:caldav", "C", "supported-calendar-component-set"));
		prop.addChild(new PropProperty("urn:ietf:params:xml:ns:caldav", "C", "calendar-description"));
		prop.addChild(new PropProperty("http://apple.com/ns/ical/", "I", "calendar-color"));
		prop.addChild(new PropProperty("http://calendarserver.org/ns/", "S", "getctag"));
		propFindTag.addChild(prop);

		propfind.setPropFindRequest(propFindTag);
		propfind.setDepth(1);
		
		try {
			
			mClient.executeMethod(getHostConfiguration(), propfind);
			
		} catch (HttpException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
			throw new CalDAV4JException("Problem executing method", e);
		} catch (IOException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
			throw new CalDAV4JException("Problem executing method", e);
		}

		// If the responses cannot be parsed, the failure is only logged and an empty list is
		// returned.
		Enumeration<CalDAVResponse> en = null;
		try {
			en = propfind.getResponses();
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		}

		List<CalDAVCalendar> itemList = new ArrayList<CalDAVCalendar>();

		while (en != null && en.hasMoreElements()) {
			CalDAVResponse res = en.nextElement();
			CalDAVCalendar calendar = new CalDAVCalendar();
			// Each response, including the one for the root itself, is kept only if CalDAVCalendar
			// accepts it.
			if (calendar.readResponse(res))
				itemList.add(calendar);
		}
		
		return itemList;
	}
	
	/* get current user principal status code */
	public int getCurrentUserPrincipalStatusCode() throws CalDAV4JException
	{
		// Sends a depth 0 PROPFIND for current-user-principal and reports only the HTTP status;
		// the body is not read. An execution failure yields SC_UNKNOWN (0).
		final String propName = "current-user-principal";
		
		List<PropProperty> props = new ArrayList<PropProperty>();
		props.add(new PropProperty("DAV:", "D", propName));
		int depth = 0;
		
		PropFindMethodResolved propfind = new PropFindMethodResolved();
		propfind.setPath(getCalendarCollectionRoot());
		
		PropProperty propFindTag = PropertyFactory.createProperty("propfind");

		PropProperty prop = new PropProperty("DAV:", "D", "prop");
		for(PropProperty p : props)
			prop.addChild(p);
		propFindTag.addChild(prop);

		propfind.setPropFindRequest(propFindTag);
		propfind.setDepth(depth);

		int code = CalDAVHttpClient.SC_UNKNOWN;
		
		try {
			
			code = mClient.executeMethod(getHostConfiguration(), propfind);
			
		} catch (Exception e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		
		return code;

	}

	/* run - PROFIND method - generic */
	public int executeProfind(List<PropProperty> props, int depth, List<CalDAVResponse> responses) throws CalDAV4JException {
		// Responses are appended to the caller's list only on 207 Multi-Status, and the list is
		// not cleared first. Returns the status, or SC_UNKNOWN (0) when the request fails to run.
		PropFindMethodResolved propfind = new PropFindMethodResolved();
		propfind.setPath(getCalendarCollectionRoot());

		PropProperty propFindTag = PropertyFactory.createProperty("propfind");

		PropProperty prop = new PropProperty("DAV:", "D", "prop");
		for (PropProperty p : props)
			prop.addChild(p);
		propFindTag.addChild(prop);

		propfind.setPropFindRequest(propFindTag);
		propfind.setDepth(depth);

		int code = CalDAVHttpClient.SC_UNKNOWN;

		try {

			code = mClient.executeMethod(getHostConfiguration(), propfind);

		} catch (HttpException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		} catch (IOException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		}

		if (code == HttpStatus.SC_MULTI_STATUS) {
			Enumeration<CalDAVResponse> en = propfind.getResponses();
			while (en.hasMoreElements()) {
				CalDAVResponse res = en.nextElement();
				responses.add(res);
			}
		}
		
		return code;
	}
	
	/* run - PROFIND method */
	public int executeProfind(List<PropProperty> props, List<CalDAVResponse> responses) throws CalDAV4JException {
		// Depth 0 covers the collection root alone.
		return executeProfind(props, 0, responses);
	}

	/* change - user principal */
	public int getCurrentUserPrincipal()
	{
		final String propName = "current-user-principal";
		
		List<PropProperty> props = new ArrayList<PropProperty>();
		props.add(new PropProperty("DAV:", "D", propName));
		
		int code = CalDAVHttpClient.SC_UNKNOWN;
		
		try {
			List<CalDAVResponse> resList = new ArrayList<CalDAVResponse>();
			// Reads the principal href from a 200 response and makes its path the new collection
			// root, so later requests, getCalendarHomeSet among them, go to the principal. Any
			// failure is logged, and the PROPFIND status is still returned.
			code = executeProfind(props, 0, resList);
			DebugUtils.d(TAG, ">>getCurrentUserPrincipal" + code);
			for (CalDAVResponse res : resList) {
				BaseProperty resProp = (BaseProperty)res.getProperty(new QName("DAV:", propName));
				if (resProp != null && propName.equals(resProp.getLocalName()) && res.getStatusCode() == 200) {
					// Only the path of the href is kept, so /principals/me/ and a full URL ending
					// in that path both yield /principals/me/. The host is dropped.
					String principalUrl = URI.create( resProp.getElement().getElementsByTagNameNS("DAV:", "href").item(0).getTextContent() ).getPath();
					setCalendarCollectionRoot(principalUrl);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		return code;
	}
	
	/* change - calendar home set */
	public int getCalendarHomeSet()
	{
		CalDAVProfile profile = mClient.getProfile();
		final String namespaceUri = "urn:ietf:params:xml:ns:caldav";
		final String qualifier = "C";
		final String propName = "calendar-home-set";
		
		List<PropProperty> props = new ArrayList<PropProperty>();
		props.add(new PropProperty(namespaceUri, qualifier, propName));

		int code = CalDAVHttpClient.SC_UNKNOWN;
		
		try {
			List<CalDAVResponse> resList = new ArrayList<CalDAVResponse>();
			// The home-set PROPFIND goes to the current collection root, so running
			// getCurrentUserPrincipal first sends it to the principal.
			code = executeProfind(props, 0, resList);
			
			for (CalDAVResponse res : resList) {
				BaseProperty resProp = (BaseProperty)res.getProperty(new QName(namespaceUri, propName));
				if (resProp != null && propName.equals(resProp.getLocalName()) && res.getStatusCode() == 200) {
					
					NodeList homeSetNodeList = resProp.getElement().getElementsByTagNameNS("DAV:", "href");
					
					if (homeSetNodeList != null && homeSetNodeList.getLength() > 0) {
						URI homeUri = URI.create(homeSetNodeList.item(0).getTextContent());
						
						// home set on another host: point the client at that host
						if(homeUri.getHost() != null) {
							HostConfiguration hostConfig = new HostConfiguration();
							// Only the host comes from the href; port and protocol stay those of
							// the profile.
							hostConfig.setHost(homeUri.getHost(), profile.getPort(), profile.getProtocol());
							this.mClient.setHostConfiguration(hostConfig);
							try {
								// setClient copies the new host configuration into the controller
								// but also resets the collection root to the profile's root path.
								// That is why the home path is set after it.
								this.setClient(this.mClient);
							} catch (CalDAVProtocolException e) {
								e.printStackTrace();
							}
						}
						
						// A relative href changes only the collection root, and the host stays as
						// it was.
						setCalendarCollectionRoot(homeUri.getPath());
					}
					
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		return code;
	}

}
