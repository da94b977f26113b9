package com.callazo.green.web.cjx.transaction;

import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;

import org.dom4j.Element;

/**
 * One changed value of a row: the id of the value (the primitive) and its new text.
 */
public class XmlChangeValue {

    private final Element valueElement;

    XmlChangeValue(Element valueElement) {
        this.valueElement = valueElement;
    }

    public String getPrimitiveId() {
        return valueElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }

    public String getPrimitiveValue() {
        return valueElement.getText();
    }
}
