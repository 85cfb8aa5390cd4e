package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for ksoap2: writes bodyOut (a SoapObject) as a SOAP 1.2 envelope, its values typed
 * xsd:string, xsd:int or xsd:long, and reads a reply body into bodyIn. A SOAP Fault in the reply
 * is thrown as an IOException carrying its reason.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public static final String ENV = "http://www.w3.org/2003/05/soap-envelope";

	/** false: the values of a call are written without namespace, as every caller sets it. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * The reply's values: null when nothing came back or the reply is empty, the value itself
	 * when there is one, else a Vector of them in order.
	 */
	public Object getResponse() {
		SoapObject result = (SoapObject) bodyIn;
		if (result == null || result.propertyValues.isEmpty()) {
			return null;
		}
		if (result.propertyValues.size() == 1) {
			return result.propertyValues.get(0);
		}
		return new Vector<>(result.propertyValues);
	}

	public byte[] write() {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<v:Envelope xmlns:v=\"").append(ENV)
				.append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\">")
				.append("<v:Body><n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace())).append("\">");
		for (int i = 0; i < body.propertyNames.size(); i++) {
			Object value = body.propertyValues.get(i);
			String type = value instanceof Integer ? "d:int" : value instanceof Long ? "d:long" : "d:string";
			String name = body.propertyNames.get(i);
			xml.append('<').append(name).append(" i:type=\"").append(type).append("\">")
					.append(escape(String.valueOf(value))).append("</").append(name).append('>');
		}
		xml.append("</n0:").append(body.getName()).append("></v:Body></v:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Reads an envelope: its first body element goes into bodyIn with its children as values. */
	public void parse(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Not a SOAP envelope: " + e.getMessage(), e);
		}
		Element body = firstChild(root);
		while (body != null && !"Body".equals(body.getLocalName())) {
			body = nextSibling(body);
		}
		Element result = body == null ? null : firstChild(body);
		if (result == null) {
			throw new IOException("SOAP envelope without body");
		}
		if ("Fault".equals(result.getLocalName()) && ENV.equals(result.getNamespaceURI())) {
			throw new IOException("SOAP fault: " + result.getTextContent().trim());
		}
		SoapObject object = new SoapObject(result.getNamespaceURI(), result.getLocalName());
		for (Element child = firstChild(result); child != null; child = nextSibling(child)) {
			object.addProperty(child.getLocalName(), new SoapPrimitive(child.getTextContent()));
		}
		bodyIn = object;
	}

	private static Element firstChild(Node node) {
		Node child = node.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

	private static Element nextSibling(Node node) {
		Node next = node.getNextSibling();
		while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
			next = next.getNextSibling();
		}
		return (Element) next;
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
