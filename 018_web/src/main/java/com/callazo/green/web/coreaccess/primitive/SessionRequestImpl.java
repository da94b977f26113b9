package com.callazo.green.web.coreaccess.primitive;

import org.dom4j.Element;

/**
 * An action request sent in a message (ACTION_REQUEST, the action in its "action" attribute).
 */
public class SessionRequestImpl extends XmlPrimitiveParameters implements SessionRequest {

    public SessionRequestImpl(Element element) {
        super(element);
    }

    public String getAction() {
        return getParameter("action");
    }
}
