package com.callazo.logicbuilder.foundation.properties.editorder;

/**
 * A field of a definition's property page in the order the user steps through it. The library
 * format of this build gives definitions no edit order, so it carries nothing yet.
 */
public class EditOrderField {
}
