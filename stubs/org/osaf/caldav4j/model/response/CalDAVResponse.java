// Stand-in for caldav4j (not served by any registry): one D:response of a 207 multistatus
// answer (RFC 4918), read with the JDK's namespace-aware DOM; properties come back as
// slide-webdavlib Property objects.
package org.osaf.caldav4j.model.response;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.util.DOMUtils;
import org.apache.webdav.lib.util.QName;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalDAVResponse implements ResponseEntity {

	private static final String DAV = "DAV:";
	private static final QName GETETAG = new QName(DAV, "getetag");
	private static final QName CALENDAR_DATA = new QName("urn:ietf:params:xml:ns:caldav", "calendar-data");

	private final Element element;

	/** response: a D:response element. */
	public CalDAVResponse(Element response) {
		element = response;
	}

	/** Parses the body of an executed method; no responses unless its status is 207. */
	public static Enumeration<CalDAVResponse> parseMultiStatus(HttpMethod method) {
		List<CalDAVResponse> list = new ArrayList<CalDAVResponse>();
		try {
			if (method.getStatusCode() == HttpStatus.SC_MULTI_STATUS) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				NodeList nodes = factory.newDocumentBuilder()
						.parse(new ByteArrayInputStream(method.getResponseBody()))
						.getElementsByTagNameNS(DAV, "response");
				for (int i = 0; i < nodes.getLength(); i++)
					list.add(new CalDAVResponse((Element) nodes.item(i)));
			}
		} catch (Exception e) {
			list.clear(); // unreadable answer: treated as no responses
		}
		return Collections.enumeration(list);
	}

	@Override
	public String getHref() {
		List<Element> href = children(element, DAV, "href");
		return href.isEmpty() ? null : href.get(0).getTextContent().trim();
	}

	/** The response's own status, else 200 when a propstat is 200, else the first propstat's. */
	@Override
	public int getStatusCode() {
		List<Element> status = children(element, DAV, "status");
		if (!status.isEmpty())
			return DOMUtils.parseStatus(status.get(0).getTextContent().trim());
		int code = 0;
		for (Element propstat : children(element, DAV, "propstat")) {
			int c = propstatStatus(propstat);
			if (c == HttpStatus.SC_OK)
				return c;
			if (code == 0)
				code = c;
		}
		return code;
	}

	/** A property found (propstat 200) in this response, or null. */
	public Property getProperty(QName name) {
		Element el = findProperty(name);
		return el == null ? null : org.apache.webdav.lib.properties.PropertyFactory.create(this, el);
	}

	public String getETag() {
		Property etag = getProperty(GETETAG);
		return etag == null ? null : etag.getPropertyAsString();
	}

	public CalendarDataProperty getCalendarDataProperty() {
		Element el = findProperty(CALENDAR_DATA);
		return el == null ? null : new CalendarDataProperty(this, el);
	}

	@Override
	public Enumeration getProperties() {
		List<Property> props = new ArrayList<Property>();
		for (Element el : foundProperties())
			props.add(org.apache.webdav.lib.properties.PropertyFactory.create(this, el));
		return Collections.enumeration(props);
	}

	@Override
	public Enumeration getHistories() {
		return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration getWorkspaces() {
		return Collections.emptyEnumeration();
	}

	private Element findProperty(QName name) {
		for (Element el : foundProperties())
			if (name.matches(el))
				return el;
		return null;
	}

	private List<Element> foundProperties() {
		List<Element> found = new ArrayList<Element>();
		for (Element propstat : children(element, DAV, "propstat")) {
			if (propstatStatus(propstat) != HttpStatus.SC_OK)
				continue;
			for (Element prop : children(propstat, DAV, "prop"))
				for (Node n = prop.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						found.add((Element) n);
		}
		return found;
	}

	private static int propstatStatus(Element propstat) {
		List<Element> status = children(propstat, DAV, "status");
		return status.isEmpty() ? 0 : DOMUtils.parseStatus(status.get(0).getTextContent().trim());
	}

	private static List<Element> children(Element parent, String ns, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
				list.add((Element) n);
		return list;
	}
}
