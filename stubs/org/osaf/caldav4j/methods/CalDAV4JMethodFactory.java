// Stand-in for caldav4j (not served by any registry): makes the CalDAV request methods.
package org.osaf.caldav4j.methods;

public class CalDAV4JMethodFactory {

	public CalDAVReportMethod createCalDAVReportMethod() {
		return new CalDAVReportMethod();
	}
}
