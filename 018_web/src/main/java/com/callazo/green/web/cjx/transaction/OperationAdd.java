package com.callazo.green.web.cjx.transaction;

import org.dom4j.Element;

/**
 * A row the page added.
 */
public class OperationAdd extends XmlChange {

    public OperationAdd(Element changeNode) {
        super(changeNode);
    }
}
