package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for ksoap2: a SOAP body element (a method call or its response) with named values. */
public class SoapObject {

	private final String namespace;
	private final String name;
	final List<String> propertyNames = new ArrayList<>();
	final List<Object> propertyValues = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	/** Text of the first value of that name, null when there is none. */
	public String getPropertyAsString(String name) {
		int index = propertyNames.indexOf(name);
		return index < 0 ? null : String.valueOf(propertyValues.get(index));
	}
}
