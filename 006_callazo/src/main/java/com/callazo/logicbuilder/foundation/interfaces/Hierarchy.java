package com.callazo.logicbuilder.foundation.interfaces;

/**
 * A node of a property tree: an element name (such as DIR or BOOL) with attributes, among them
 * its reference-name and the attributes that hold values.
 */
public interface Hierarchy {

    /**
     * @return the element name of the node.
     */
    String getName();

    /**
     * @return the value of the attribute, or null when the node has none.
     */
    String getAttribute(String attributeName);
}
