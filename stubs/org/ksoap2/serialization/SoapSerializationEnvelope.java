// Replacement of ksoap2's SoapSerializationEnvelope (not served here), written from WebServiceUtils' calls: writes a SOAP 1.1 request envelope and reads the reply's body.
package org.ksoap2.serialization;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope {

	/** SOAP 1.1, the only version written here. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public final int version;
	/** The request body, a SoapObject. */
	public Object bodyOut;
	/** The reply body, read by parse: a SoapObject, which is the fault when the server failed. */
	public Object bodyIn;
	/** .NET style: properties in the method's namespace and without xsi:type. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		if (version != VER11) {
			throw new IllegalArgumentException("Only SOAP 1.1 is written: " + version);
		}
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first value of the reply, or null; a fault is thrown with its message. */
	public Object getResponse() throws IOException {
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject body = (SoapObject) bodyIn;
		if (ENV.equals(body.getNamespace()) && "Fault".equals(body.getName())) {
			throw new IOException("SOAP fault: " + body.getProperty("faultstring"));
		}
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public void write(XmlSerializer xml) throws IOException {
		SoapObject method = (SoapObject) bodyOut;
		xml.startDocument("UTF-8", null);
		xml.setPrefix("soap", ENV);
		xml.setPrefix("xsi", XSI);
		xml.setPrefix("xsd", XSD);
		xml.startTag(ENV, "Envelope");
		xml.startTag(ENV, "Body");
		xml.setPrefix(dotNet ? "" : "n0", method.getNamespace());
		xml.startTag(method.getNamespace(), method.getName());
		WriteProperties(xml, method);
		xml.endTag(method.getNamespace(), method.getName());
		xml.endTag(ENV, "Body");
		xml.endTag(ENV, "Envelope");
		xml.endDocument();
	}

	protected void WriteProperties(XmlSerializer xml, SoapObject object) throws IOException {
		String namespace = dotNet ? object.getNamespace() : "";
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo property = object.getPropertyInfo(i);
			Object value = property.getValue();
			xml.startTag(namespace, property.getName());
			if (value == null) {
				xml.attribute(XSI, "nil", "true");
			} else if (value instanceof SoapObject) {
				WriteProperties(xml, (SoapObject) value);
			} else {
				if (!dotNet) {
					xml.attribute(XSI, "type", "xsd:" + XsdType(value));
				}
				xml.text(value.toString());
			}
			xml.endTag(namespace, property.getName());
		}
	}

	protected static String XsdType(Object value) {
		if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Double) {
			return "double";
		} else if (value instanceof Float) {
			return "float";
		}
		return "string";
	}

	/** Reads a reply envelope; the parser must have namespace processing on. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if ("Header".equals(parser.getName())) {
			ReadElement(parser, true);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		bodyIn = parser.nextTag() == XmlPullParser.START_TAG ? ReadElement(parser, true) : null;
	}

	/** From the element's start tag to its end tag: its text, or a SoapObject when it has child elements. */
	protected Object ReadElement(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
		SoapObject object = asObject ? new SoapObject(parser.getNamespace(), parser.getName()) : null;
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject(parser.getNamespace(), parser.getName());
				}
				PropertyInfo property = new PropertyInfo();
				property.setName(parser.getName());
				property.setValue(ReadElement(parser, false));
				object.addProperty(property);
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Reply ends inside an element");
			}
		}
		if (object != null) {
			return object;
		}
		return nil ? null : text.toString();
	}
}
