/*
 * Stand-in for com.microsoft.windowsazure.messaging.Registration (Azure Notification Hubs Android SDK), which
 * no registry serves here: the base of the registrations, with the XML helpers its subclasses use. No
 * notification hub is ever reached here, so no expiration time is ever read from one.
 * Its members carry the short names (a(), b(), j(), ...) under which the vendored registrations override and call them.
 */
package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.ParseException;
import java.util.Date;

public abstract class Registration {

    private String mName;
    private String mPNSHandle;

    /**
     * The hub path is not kept, and no tags or registration id are held, unlike the SDK's
     * Registration.
     */
    Registration(String notificationHubPath) {
    }

    protected abstract String a();

    protected abstract void a(Document doc, Element regNode);

    protected abstract void a(Element payloadNode);

    protected static void a(Document doc, Element targetElement, String nodeName, String value) {
        if (value != null && !value.isEmpty()) {
            Element node = doc.createElement(nodeName);
            node.appendChild(doc.createTextNode(value));
            targetElement.appendChild(node);
        }
    }

    protected static String a(Element element, String node) {
        NodeList nodes = element.getElementsByTagName(node);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    public Date getExpirationTime() throws ParseException {
        // The expiration time comes only from a notification hub's answer, and none is ever reached here.
        throw new ParseException("No expiration time was read from a notification hub", 0);
    }

    String getName() {
        return mName;
    }

    void b(String name) {
        mName = name;
    }

    public String j() {
        return mPNSHandle;
    }

    void c(String pnsHandle) {
        mPNSHandle = pnsHandle;
    }
}
