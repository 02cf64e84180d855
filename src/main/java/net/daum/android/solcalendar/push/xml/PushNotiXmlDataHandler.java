/*
 * Describes how the push server's result XML maps onto objects. The root result element becomes a
 * PushNotiInfo with a version attribute and notiFlag and msgSeq elements, and its message child
 * becomes a PushNotiInfoServerMessage with code, status and description.
 */
package net.daum.android.solcalendar.push.xml;

import net.daum.mf.common.data.xml.XmlMappingNode;

public class PushNotiXmlDataHandler extends XmlDataHandler {

	@Override
	public XmlMappingNode buildXmlMappingNode() {
		XmlMappingNode rootNode = new XmlMappingNode("NAME$ROOT", "result", PushNotiInfo.class);
		rootNode.setAttributeProperty("version", "version");
		XmlMappingNode itemNode = new XmlMappingNode("message", "message", PushNotiInfoServerMessage.class);
		itemNode.setElementProperty("code", "code");
		itemNode.setElementProperty("status", "status");
		itemNode.setElementProperty("description", "description");
		rootNode.addSubNode(itemNode);
		rootNode.setElementProperty("notiFlag", "notiFlag");
		rootNode.setElementProperty("msgSeq", "msgSeq");
		return rootNode;
	}
	
}
