/*
 * Stand-in for the ksoap2 SOAP client: the envelope that writes the request and holds the reply.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public String toXml() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
				+ ((SoapObject) bodyOut).toXml() + "</soap:Body></soap:Envelope>";
	}

	/** Reads the reply: a fault throws, else the text of its Result element is kept. */
	public void parse(String reply) throws SoapFault {
		Matcher fault = Pattern.compile("<(\\w+:)?Fault[\\s>].*?<faultstring>(.*?)</faultstring>", Pattern.DOTALL)
				.matcher(reply);
		if (fault.find()) {
			throw new SoapFault(unescape(fault.group(2)));
		}
		String result = Pattern.quote(((SoapObject) bodyOut).getName() + "Result");
		Matcher m = Pattern.compile("<(\\w+:)?" + result + "(\\s[^>]*)?(/>|>(.*?)</(\\w+:)?" + result + ">)",
				Pattern.DOTALL).matcher(reply);
		bodyIn = m.find() ? (m.group(4) == null ? "" : unescape(m.group(4))) : null;
	}

	public Object getResponse() {
		return bodyIn;
	}

	static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
