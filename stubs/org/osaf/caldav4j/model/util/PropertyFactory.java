// Stand-in for caldav4j (not served by any registry): makes DAV: request elements by name.
package org.osaf.caldav4j.model.util;

import org.osaf.caldav4j.model.request.PropProperty;

public class PropertyFactory {

	/** e.g. "propfind" gives the root element D:propfind (xmlns:D="DAV:"). */
	public static PropProperty createProperty(String name) {
		return new PropProperty("DAV:", "D", name);
	}
}
