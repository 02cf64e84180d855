// Stand-in for caldav4j (not served by any registry): the body of a REPORT request.
package org.osaf.caldav4j.model.request;

public interface CalDAVReportRequest {

	/** The whole request body as an XML document. */
	String toXml();
}
