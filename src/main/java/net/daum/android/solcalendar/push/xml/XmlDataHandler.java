/*
 * Turns an integer handler ID into a parsed object. createXmlDataHandler picks the handler
 * subclass, createXmlDataMapper wraps that handler's mapping tree in an XmlDataMapper, and
 * parseWithUrl or parseString run the mapper over a URL's content or an XML string. An unknown ID
 * yields a null handler, which carries through as a null mapper and a null result rather than an
 * exception.
 */
package net.daum.android.solcalendar.push.xml;

import net.daum.mf.common.data.xml.XmlDataMapper;
import net.daum.mf.common.data.xml.XmlMappingNode;

public abstract class XmlDataHandler {
	public static final int XML_DATA_HANDLER_TOKEN_REGISTRATION = 0;
	public static final int XML_DATA_HANDLER_PUSH_NOTI_FLAG_CHANGE = 1;
	
	public abstract XmlMappingNode buildXmlMappingNode();
	
	public static XmlDataHandler createXmlDataHandler(int xmlDataHandler) {
		XmlDataHandler parserHandler = null;
		
		// Both IDs map to PushNotiXmlDataHandler, so either one gives the same mapping; any other
		// ID falls to default and returns null.
		switch (xmlDataHandler) {
			case XmlDataHandler.XML_DATA_HANDLER_TOKEN_REGISTRATION:
				parserHandler = new PushNotiXmlDataHandler();
				break;
			case XmlDataHandler.XML_DATA_HANDLER_PUSH_NOTI_FLAG_CHANGE:
				parserHandler = new PushNotiXmlDataHandler();
				break;
			default:
		}
		
		return parserHandler;
	}
	
	public static XmlDataMapper createXmlDataMapper(int xmlDataHandler) {
		XmlDataMapper serverXmlDataMapper = null;
		
		XmlDataHandler xmlDataHandlerInstance = XmlDataHandler.createXmlDataHandler(xmlDataHandler);
		
		if (null != xmlDataHandlerInstance) {
			serverXmlDataMapper = new XmlDataMapper();
			// A fresh mapper and mapping tree are built on every call, and nothing is cached
			// between parses.
			XmlMappingNode xmlMappingNode = xmlDataHandlerInstance.buildXmlMappingNode();
			serverXmlDataMapper.setMappingNode(xmlMappingNode);
		}
		
		return serverXmlDataMapper;
	}
	
	public static Object parseWithUrl(String url, int xmlDataHandler) {
		XmlDataMapper xmlDataMapper = XmlDataHandler.createXmlDataMapper(xmlDataHandler);
		
		Object dataObject = null;
		if (null != xmlDataMapper) {
			dataObject = xmlDataMapper.parseWithUrl(url, "utf-8", "push library");
		}
		return dataObject;
	}
	
	public static Object parseString(String xmlString, int xmlDataHandler) {
		XmlDataMapper xmlDataMapper = XmlDataHandler.createXmlDataMapper(xmlDataHandler);
		
		Object dataObject = null;
		if (null != xmlDataMapper) {
			dataObject = xmlDataMapper.parseString(xmlString);
		}
		return dataObject;
	}
}
