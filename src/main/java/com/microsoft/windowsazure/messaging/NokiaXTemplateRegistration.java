package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NokiaXTemplateRegistration extends TemplateRegistration {
	NokiaXTemplateRegistration(String pnsHandle) {
		super(pnsHandle);
	}

	protected String getSpecificPayloadNodeName() {
		return "NokiaXTemplateRegistrationDescription";
	}

	/**
	 * The registration id is handled here first, then the superclass runs, in both the write and
	 * read directions.
	 */
	protected void appendCustomPayload(Document document, Element regNode) {
		appendNodeWithValue(document, regNode, "NokiaXRegistrationId", getPNSHandle());
		super.appendCustomPayload(document, regNode);
	}

	protected void loadCustomXmlData(Element regNode) {
		setPNSHandle(getNodeValue(regNode, "NokiaXRegistrationId"));
		super.loadCustomXmlData(regNode);
	}

}
