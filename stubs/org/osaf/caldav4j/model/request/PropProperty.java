// Stand-in for caldav4j (not served by any registry): one element of a WebDAV/CalDAV request
// body (namespace, prefix, name, attributes, text, children), written out as XML.
package org.osaf.caldav4j.model.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropProperty implements CalDAVReportRequest {

	private final String namespaceUri;
	private final String prefix;
	private final String localName;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<PropProperty> children = new ArrayList<PropProperty>();
	private String text;

	public PropProperty(String namespaceUri, String prefix, String localName) {
		this.namespaceUri = namespaceUri;
		this.prefix = prefix;
		this.localName = localName;
	}

	public void addChild(PropProperty child) {
		children.add(child);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setTextContent(String text) {
		this.text = text;
	}

	@Override
	public String toXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		write(sb, new HashMap<String, String>());
		return sb.toString();
	}

	// declared: prefix -> namespace already declared by an ancestor
	private void write(StringBuilder sb, Map<String, String> declared) {
		String tag = prefix + ":" + localName;
		sb.append('<').append(tag);
		if (!namespaceUri.equals(declared.get(prefix))) {
			declared = new HashMap<String, String>(declared);
			declared.put(prefix, namespaceUri);
			sb.append(" xmlns:").append(prefix).append("=\"").append(escape(namespaceUri)).append('"');
		}
		for (Map.Entry<String, String> a : attributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		if (children.isEmpty() && text == null) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (text != null)
			sb.append(escape(text));
		for (PropProperty child : children)
			child.write(sb, declared);
		sb.append("</").append(tag).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
