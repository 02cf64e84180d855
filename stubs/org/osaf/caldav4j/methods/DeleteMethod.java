// Stand-in for caldav4j (not served by any registry): DELETE of one resource path.
package org.osaf.caldav4j.methods;

public class DeleteMethod extends org.apache.commons.httpclient.methods.DeleteMethod {

	/** path: already URL-escaped server path (no scheme/host). */
	public DeleteMethod(String path) {
		setPath(path);
	}
}
