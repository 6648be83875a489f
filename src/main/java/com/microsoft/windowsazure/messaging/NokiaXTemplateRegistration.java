/*
 * TemplateRegistration subclass that adds a "NokiaXRegistrationId" value to the XML it writes and
 * reads, handling that id before delegating to the template superclass for the rest.
 */
package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NokiaXTemplateRegistration extends TemplateRegistration {
	NokiaXTemplateRegistration(String pnsHandle) {
		super(pnsHandle);
	}

	protected String a() {
		return "NokiaXTemplateRegistrationDescription";
	}

	protected void a(Document document, Element regNode) {
		a(document, regNode, "NokiaXRegistrationId", j());
		super.a(document, regNode);
	}

	protected void a(Element regNode) {
		c(a(regNode, "NokiaXRegistrationId"));
		super.a(regNode);
	}

}
