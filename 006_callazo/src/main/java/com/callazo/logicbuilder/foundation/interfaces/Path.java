package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Where a property value lives in a microblock's properties: an xpath-like path of nodes such as
 * {@code DIR[@reference-name='logic-builder']/BOOL[@reference-name='secure']} and the attribute of
 * the last node that holds the value (for example {@code value}).
 */
public interface Path {

    /**
     * @return the node path, without the attribute.
     */
    String getPath();

    /**
     * @return the attribute of the last node.
     */
    String getAttribute();
}
