package net.daum.mf.common.data.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps one XML element to an instance of type. name is the property the instance is set to on
 * the parent ("NAME$ROOT" by convention for the root, which has none); attributes and leaf child
 * elements map to String properties, sub-nodes to nested objects.
 */
public class XmlMappingNode {
	final String name;
	final String elementName;
	final Class<?> type;
	final Map<String, String> attributeProperties = new HashMap<String, String>();
	final Map<String, String> elementProperties = new HashMap<String, String>();
	final List<XmlMappingNode> subNodes = new ArrayList<XmlMappingNode>();

	public XmlMappingNode(String name, String elementName, Class<?> type) {
		this.name = name;
		this.elementName = elementName;
		this.type = type;
	}

	public void setAttributeProperty(String attributeName, String property) {
		attributeProperties.put(attributeName, property);
	}

	public void setElementProperty(String elementName, String property) {
		elementProperties.put(elementName, property);
	}

	public void addSubNode(XmlMappingNode node) {
		subNodes.add(node);
	}

	XmlMappingNode findSubNode(String elementName) {
		for (XmlMappingNode node : subNodes) {
			if (node.elementName.equals(elementName)) {
				return node;
			}
		}
		return null;
	}
}
