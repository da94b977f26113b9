package com.callazo.green.web.cjx.transaction;

import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;

import java.util.List;

import org.dom4j.Element;

/**
 * One changed row a page sends back: its id, its action, its changed values (value elements) and
 * the changes of the tables nested in it.
 */
public abstract class XmlChange {

    private final Element changeRootElement;

    protected XmlChange(Element changeRootElement) {
        this.changeRootElement = changeRootElement;
    }

    public Element getChangeRootElement() {
        return changeRootElement;
    }

    public String getId() {
        return changeRootElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }

    /**
     * @return the action as sent ("added", "deleted", "updated"), an empty string if none
     */
    public String getAction() {
        String action = changeRootElement.attributeValue(HierarchicalDatasetDescriptor.ACTION.toString());
        return action == null ? "" : action;
    }

    public XmlChangeValue[] getLinearValueList() {
        List<?> values = changeRootElement.elements(HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
        XmlChangeValue[] result = new XmlChangeValue[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new XmlChangeValue((Element) values.get(i));
        }
        return result;
    }

    public XmlChangeSet[] getLinearTableList() {
        List<?> tables = changeRootElement.elements(HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString());
        XmlChangeSet[] result = new XmlChangeSet[tables.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new XmlChangeSet(((Element) tables.get(i)).asXML());
        }
        return result;
    }

    /**
     * @return the value of the given id in this change, or null if it has none
     */
    public String getValue(String primitiveId) {
        for (XmlChangeValue value : getLinearValueList()) {
            if (primitiveId.equals(value.getPrimitiveId())) {
                return value.getPrimitiveValue();
            }
        }
        return null;
    }
}
