package com.callazo.green.web.cjx.data;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.util.UserDataElement;

/**
 * The common part of the tables, rows and cells of a HierarchicalDataset: each wraps one dom4j
 * element whose user data is the node itself, so a node is found again from its element.
 */
public abstract class HierarchicalDatasetNode {

    protected final HierarchicalDataset owner;
    protected final UserDataElement domElement;
    private LinearHdsMapEntry dataSourceMapping;

    protected HierarchicalDatasetNode(HierarchicalDataset owner, String elementName) {
        this.owner = owner;
        domElement = new UserDataElement(elementName);
        domElement.setData(this);
    }

    public Element getElement() {
        return domElement;
    }

    /**
     * The entry of the data source this node shows (for example the core node of a row).
     */
    public LinearHdsMapEntry getDataSourceMapping() {
        return dataSourceMapping;
    }

    public void setDataSourceMapping(LinearHdsMapEntry dataSourceMapping) {
        this.dataSourceMapping = dataSourceMapping;
    }

    /**
     * Marks the node as changed since the changes were last cleared; only the marked state is
     * written.
     */
    public HierarchicalDatasetNode setChanged(boolean changed) {
        setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.CHANGED_ATTR.toString(), changed ? "true" : null);
        return this;
    }

    public boolean isChanged() {
        return "true".equals(domElement.attributeValue(HierarchicalDatasetDescriptor.CHANGED_ATTR.toString()));
    }

    /** Same as isChanged (the view-assignment datasources ask it so). */
    public boolean getChanged() {
        return isChanged();
    }

    protected void setAttributeRemoveIfNull(String name, String value) {
        if (value == null) {
            org.dom4j.Attribute attribute = domElement.attribute(name);
            if (attribute != null) {
                domElement.remove(attribute);
            }
        } else {
            domElement.addAttribute(name, value);
        }
    }

    /**
     * Writes "false" for false and removes the attribute for true (its default).
     */
    protected void setAttributeIfFalseRemoveIfTrue(String name, boolean value) {
        setAttributeRemoveIfNull(name, value ? null : "false");
    }

    /**
     * Puts appendMe's element right after appendAfterMe's element among this node's children
     * (at the end if appendAfterMe is not one of them).
     */
    @SuppressWarnings("unchecked")
    protected void appendAfter(HierarchicalDatasetNode appendAfterMe, HierarchicalDatasetNode appendMe) {
        List<Object> content = domElement.content();
        int index = content.indexOf(appendAfterMe.getElement());
        if (index < 0) {
            domElement.add(appendMe.getElement());
        } else {
            content.add(index + 1, appendMe.getElement());
        }
    }
}
