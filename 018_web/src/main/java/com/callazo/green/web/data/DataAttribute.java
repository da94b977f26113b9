package com.callazo.green.web.data;

/**
 * Names an attribute of a DataEntry. Its value is what the access layer reads it by (a node
 * attribute, a change property, or a plain name); two attributes of equal values are equal.
 */
public interface DataAttribute {

    Object getValue();
}
