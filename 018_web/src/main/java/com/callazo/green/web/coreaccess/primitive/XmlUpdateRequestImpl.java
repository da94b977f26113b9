package com.callazo.green.web.coreaccess.primitive;

import org.dom4j.Element;

/**
 * An update request sent in a message (PRIMITIVE_UPDATE): its settings are attributes of the
 * element (true when "true"): firstUpdate, getFieldValues, updateDeferredValues, showPerformance,
 * cjAfterUpdateCallback.
 */
public class XmlUpdateRequestImpl extends XmlPrimitiveParameters implements UpdateRequest {

    public XmlUpdateRequestImpl(Element element) {
        super(element);
    }

    private boolean isTrue(String name) {
        return "true".equals(getParameter(name));
    }

    public boolean doesFirstUpdate() {
        return isTrue("firstUpdate");
    }

    public boolean doesGetValuesFromField() {
        return isTrue("getFieldValues");
    }

    public boolean doesUpdateDeferredValues() {
        return isTrue("updateDeferredValues");
    }

    public boolean doesShowPerformance() {
        return isTrue("showPerformance");
    }

    public String getAfterUpdateCallback() {
        return getParameter("cjAfterUpdateCallback");
    }
}
