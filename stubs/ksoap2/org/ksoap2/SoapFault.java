/*
 * Stand-in for the ksoap2 SOAP client: a SOAP fault in a reply.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
