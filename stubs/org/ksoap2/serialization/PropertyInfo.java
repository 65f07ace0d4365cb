// Replacement of ksoap2's PropertyInfo (not served here), written from WebServiceUtils' calls: one named value of a SOAP request or reply.
package org.ksoap2.serialization;

public class PropertyInfo {

	protected String name;
	protected Object value;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
