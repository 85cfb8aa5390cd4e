package org.ksoap2.serialization;

/** Stand-in for ksoap2: a simple value (element text) of a SOAP body. */
public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
