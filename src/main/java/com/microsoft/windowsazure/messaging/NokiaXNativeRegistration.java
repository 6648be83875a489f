package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Unlike the template variant, this class writes and reads only the registration id and never
 * calls the superclass.
 */
public class NokiaXNativeRegistration extends Registration {
	NokiaXNativeRegistration(String pnsHandle) {
		super(pnsHandle);
	}

	protected String getSpecificPayloadNodeName() {
		return "NokiaXRegistrationDescription";
	}

	protected void appendCustomPayload(Document doc, Element regNode) {

		appendNodeWithValue(doc, regNode, "NokiaXRegistrationId", getPNSHandle());
	}

	protected void loadCustomXmlData(Element regNode) {

		setPNSHandle(getNodeValue(regNode, "NokiaXRegistrationId"));
		setName("$Default");
	}
}
