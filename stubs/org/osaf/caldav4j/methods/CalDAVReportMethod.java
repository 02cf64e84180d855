// Stand-in for caldav4j (not served by any registry): REPORT (RFC 4791 calendar-query /
// calendar-multiget) on commons-httpclient 3.1; the 207 answer is parsed into CalDAVResponses.
package org.osaf.caldav4j.methods;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.osaf.caldav4j.model.request.CalDAVReportRequest;
import org.osaf.caldav4j.model.response.CalDAVResponse;

public class CalDAVReportMethod extends EntityEnclosingMethod {

	@Override
	public String getName() {
		return "REPORT";
	}

	public void setReportRequest(CalDAVReportRequest request) {
		setRequestHeader("Depth", "1");
		try {
			setRequestEntity(new StringRequestEntity(request.toXml(), "application/xml", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The responses of the 207 multistatus answer; none for any other status. */
	public Enumeration<CalDAVResponse> getResponses() {
		return CalDAVResponse.parseMultiStatus(this);
	}
}
