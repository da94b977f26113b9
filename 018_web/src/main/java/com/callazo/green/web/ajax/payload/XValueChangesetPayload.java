package com.callazo.green.web.ajax.payload;

import com.callazo.green.web.cjx.transaction.XmlChangeSet;

import org.dom4j.Element;

/**
 * A page's changes to the rows of a data set registrant: a change set.
 */
public class XValueChangesetPayload extends MessagePayload {
    private final Element contentRoot;

    public XValueChangesetPayload(MessagePayload request) {
        contentRoot = request.getContentRoot();
        setSourceEnvelope(request.getSourceEnvelope());
    }

    @Override
    public Element getContentRoot() {
        return contentRoot;
    }

    /** The changes the page sent. */
    public XmlChangeSet getChangeSet() {
        return new XmlChangeSet(contentRoot.asXML());
    }

    @Override
    public String toString() {
        return contentRoot.asXML();
    }
}
