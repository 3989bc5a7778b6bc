/*
 * Stand-in for the ksoap2 SOAP client: the method element of a request and its properties, in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<String[]> properties = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new String[] { name, value == null ? "" : value.toString() });
		return this;
	}

	public String getName() {
		return name;
	}

	/** The method element, its namespace the default one of its properties (the .NET style). */
	public String toXml() {
		StringBuilder xml = new StringBuilder();
		xml.append('<').append(name).append(" xmlns=\"").append(escape(namespace)).append("\">");
		for (String[] property : properties) {
			xml.append('<').append(property[0]).append('>').append(escape(property[1]))
					.append("</").append(property[0]).append('>');
		}
		return xml.append("</").append(name).append('>').toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
