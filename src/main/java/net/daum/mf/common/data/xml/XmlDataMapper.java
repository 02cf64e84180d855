package net.daum.mf.common.data.xml;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.WebClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds objects from XML along an XmlMappingNode tree, filling them through their setters
 * (setX for property x). Properties without a matching setter and unmapped elements are skipped.
 */
public class XmlDataMapper {
	private static final Log log = LogFactory.getLog(XmlDataMapper.class);

	private XmlMappingNode mappingNode;

	public void setMappingNode(XmlMappingNode mappingNode) {
		this.mappingNode = mappingNode;
	}

	/**
	 * GETs url with userAgent and maps the body read in encoding. Null unless the status is 2xx
	 * and the body maps.
	 */
	public Object parseWithUrl(String url, String encoding, String userAgent) {
		WebClient client = new WebClient();
		client.setUserAgent(userAgent);
		try {
			if (!client.requestGet(url) || client.getStatusCode() / 100 != 2) {
				log.error("Failed to get " + url + " (" + client.getStatusCode() + ")");
				return null;
			}
		} catch (SSLException e) {
			log.error(null, e);
			return null;
		}
		return parseString(client.getContentString(encoding));
	}

	/**
	 * Null when the document's root element is not the mapping's root or the XML is malformed.
	 */
	public Object parseString(String xml) {
		if (xml == null || mappingNode == null) {
			return null;
		}
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.next();
			while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
			}
			if (event != XmlPullParser.START_TAG || !mappingNode.elementName.equals(parser.getName())) {
				return null;
			}
			return parseNode(parser, mappingNode);
		} catch (XmlPullParserException e) {
			log.error(null, e);
		} catch (IOException e) {
			log.error(null, e);
		} catch (ReflectiveOperationException e) {
			log.error(null, e);
		}
		return null;
	}

	/**
	 * The parser stands on the node's start tag; on return it stands on its end tag.
	 */
	private Object parseNode(XmlPullParser parser, XmlMappingNode node)
			throws XmlPullParserException, IOException, ReflectiveOperationException {
		Object object = node.type.getDeclaredConstructor().newInstance();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String property = node.attributeProperties.get(parser.getAttributeName(i));
			if (property != null) {
				setProperty(object, property, parser.getAttributeValue(i));
			}
		}
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String element = parser.getName();
			XmlMappingNode subNode = node.findSubNode(element);
			String property = node.elementProperties.get(element);
			if (subNode != null) {
				setProperty(object, subNode.name, parseNode(parser, subNode));
			} else if (property != null) {
				setProperty(object, property, parser.nextText());
			} else {
				skip(parser);
			}
		}
		return object;
	}

	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
				depth--;
			}
		}
	}

	private static void setProperty(Object object, String property, Object value) throws ReflectiveOperationException {
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method method : object.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0].isInstance(value)) {
				method.invoke(object, value);
				return;
			}
		}
		log.debug("No setter " + setter + " on " + object.getClass().getName());
	}
}
