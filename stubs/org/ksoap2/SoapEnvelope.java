package org.ksoap2;

/**
 * Stand-in for the ksoap2 library (not served by Maven Central): a SOAP 1.2 envelope holding the
 * outgoing body and the body that came back. See serialization.SoapSerializationEnvelope.
 */
public class SoapEnvelope {

	public static final int VER12 = 120;

	public Object bodyOut;

	public Object bodyIn;

	/** version: only VER12 is written. */
	public SoapEnvelope(int version) {
	}
}
