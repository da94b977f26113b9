package com.callazo.green.web.ajax.payload;

import com.callazo.green.web.cjx.data.QueryParameters;

import org.dom4j.Element;

/**
 * A page's query to a data set registrant: a QUERY element of query parameters.
 */
public class XValueQueryPayload extends MessagePayload {
    private final Element contentRoot;

    public XValueQueryPayload(MessagePayload request) {
        contentRoot = request.getContentRoot();
        setSourceEnvelope(request.getSourceEnvelope());
    }

    @Override
    public Element getContentRoot() {
        return contentRoot;
    }

    /** The query's parameters. */
    public QueryParameters getParms() {
        return new QueryParameters(contentRoot.asXML());
    }

    @Override
    public String toString() {
        return contentRoot.asXML();
    }
}
