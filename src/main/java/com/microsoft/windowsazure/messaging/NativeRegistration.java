package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registration whose template name is fixed to "$Default"; it writes and reads the GCM registration id.
 */
public class NativeRegistration extends Registration
{

    @Override
    protected String a()
    {
        return "GcmRegistrationDescription";
    }

    @Override
    protected void a(Element rootElement)
    {

        c(a(rootElement, "GcmRegistrationId"));
        b("$Default");

    }

    @Override
    protected void a(Document ownerDoc, Element rootElement)
    {
        a(ownerDoc, rootElement, "GcmRegistrationId", j());
    }

    /**
     * Package-private, so instances are only created from within this package.
     */
    NativeRegistration(String hub)
    {
        super(hub);
    }

}
