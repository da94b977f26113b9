package com.callazo.green.web.cjx;

import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

/**
 * Work a page's data source does around the changes the page sends back: before they are
 * applied to its data set and after (named by class in the page's xml tag, made with the page's
 * associator).
 */
public abstract class AbstractDatasourcePrePostHandler {

    private final PrimitiveAssociator associator;

    protected AbstractDatasourcePrePostHandler(PrimitiveAssociator associator) {
        this.associator = associator;
    }

    public PrimitiveAssociator getAssociator() {
        return associator;
    }

    /**
     * @param changes the page's changes (null when the handler is called without them)
     */
    public void handlePreChanges(XmlChangeSet changes) throws AbstractDatasourcePrePostHandlerException {
    }

    /**
     * @param changes the page's changes (null when the handler is called without them)
     */
    public void handlePostChanges(XmlChangeSet changes) throws AbstractDatasourcePrePostHandlerException {
    }
}
