// Stand-in for caldav4j (not served by any registry): MKCALENDAR (RFC 4791) without a body.
package org.osaf.caldav4j.methods;

import org.apache.commons.httpclient.HttpMethodBase;

public class MkCalendarMethod extends HttpMethodBase {

	@Override
	public String getName() {
		return "MKCALENDAR";
	}
}
