package com.callazo.green.web.cjx.transaction;

import org.dom4j.Element;

/**
 * A row the page deleted.
 */
public class OperationDelete extends XmlChange {

    public OperationDelete(Element changeNode) {
        super(changeNode);
    }
}
