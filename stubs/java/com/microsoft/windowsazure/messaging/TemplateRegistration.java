/*
 * Stand-in for com.microsoft.windowsazure.messaging.TemplateRegistration (Azure Notification Hubs Android SDK),
 * which no registry serves here: a registration carrying a body template and a template name.
 * Its members carry the short names (a(), b(), j(), ...) under which the vendored registrations override and call them.
 */
package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemplateRegistration extends Registration {

    /**
     * Set only by parsing a payload; there is no getBodyTemplate or setBodyTemplate here, unlike
     * the SDK's TemplateRegistration.
     */
    private String mBodyTemplate;

    TemplateRegistration(String notificationHubPath) {
        super(notificationHubPath);
    }

    @Override
    protected String a() {
        return "GcmTemplateRegistrationDescription";
    }

    @Override
    protected void a(Document doc, Element regNode) {
        Element bodyTemplate = doc.createElement("BodyTemplate");
        bodyTemplate.appendChild(doc.createCDATASection(mBodyTemplate));
        regNode.appendChild(bodyTemplate);
        a(doc, regNode, "TemplateName", getName());
    }

    @Override
    protected void a(Element payloadNode) {
        b(a(payloadNode, "TemplateName"));
        NodeList bodyTemplates = payloadNode.getElementsByTagName("BodyTemplate");
        if (bodyTemplates.getLength() > 0) {
            mBodyTemplate = bodyTemplates.item(0).getTextContent();
        }
    }
}
