// Stand-in for caldav4j (not served by any registry): no resource on the server matched.
package org.osaf.caldav4j.exceptions;

public class ResourceNotFoundException extends CalDAV4JException {

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
