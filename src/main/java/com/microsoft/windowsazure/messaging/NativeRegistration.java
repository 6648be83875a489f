package com.microsoft.windowsazure.messaging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registration whose template name is fixed to "$Default"; it adds no extra child elements to the
 * XML body.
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

        b("$Default");

    }

    @Override
    protected void a(Document ownerDoc, Element rootElement)
    {
    }

    /**
     * Package-private, so instances are only created from within this package.
     */
    NativeRegistration(String hub)
    {
        super(hub);
    }

}
