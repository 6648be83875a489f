/*
 * Registration subclass whose overrides name its XML description element and move the
 * "NokiaXRegistrationId" value between a DOM element and inherited members.
 */
package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NokiaXNativeRegistration extends Registration {
	NokiaXNativeRegistration(String pnsHandle) {
		super(pnsHandle);
	}

	protected String a() {
		return "NokiaXRegistrationDescription";
	}

	protected void a(Document doc, Element regNode) {

		a(doc, regNode, "NokiaXRegistrationId", j());
	}

	protected void a(Element regNode) {

		c(a(regNode, "NokiaXRegistrationId"));
		b("$Default");
	}
}
