// Stand-in for caldav4j (not served by any registry): the library's checked exception.
package org.osaf.caldav4j.exceptions;

public class CalDAV4JException extends Exception {

	public CalDAV4JException(String message) {
		super(message);
	}

	public CalDAV4JException(String message, Throwable cause) {
		super(message, cause);
	}
}
