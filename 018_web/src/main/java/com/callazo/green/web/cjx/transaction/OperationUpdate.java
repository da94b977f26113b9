package com.callazo.green.web.cjx.transaction;

import org.dom4j.Element;

/**
 * A row the page updated.
 */
public class OperationUpdate extends XmlChange {

    public OperationUpdate(Element changeNode) {
        super(changeNode);
    }
}
