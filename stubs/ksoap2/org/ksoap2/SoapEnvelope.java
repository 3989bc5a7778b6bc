/*
 * Stand-in for the ksoap2 SOAP client, which no registry here serves: a SOAP 1.1 envelope.
 * Only the members that the app calls are here.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER10 = 100;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	/** The request body, a SoapObject. */
	public Object bodyOut;
	/** The text of the reply's result element, or null when the reply had none. */
	protected Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
