package net.daum.android.solcalendar.caldav.resolvable;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.osaf.caldav4j.model.request.PropProperty;
import org.osaf.caldav4j.model.response.CalDAVResponse;

/**
 * WebDAV PROPFIND (RFC 4918) whose 207 answer is read as CalDAV responses.
 */
public class PropFindMethodResolved extends EntityEnclosingMethod {

	@Override
	public String getName() {
		return "PROPFIND";
	}

	/* the whole <D:propfind> tree */
	public void setPropFindRequest(PropProperty propfind) {
		try {
			setRequestEntity(new StringRequestEntity(propfind.toXml(), "application/xml", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/* 0 or 1; anything else asks for the whole tree */
	public void setDepth(int depth) {
		setRequestHeader("Depth", depth == 0 || depth == 1 ? String.valueOf(depth) : "infinity");
	}

	/* responses of the 207 answer; none for any other status */
	public Enumeration<CalDAVResponse> getResponses() {
		return CalDAVResponse.parseMultiStatus(this);
	}
}
