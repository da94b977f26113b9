package com.callazo.green.web.ajax.payload;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A reply that the page runs as script: a JSCRIPT element with the script as CDATA.
 */
public class CdataElementResponse extends MessagePayload {

    public static final String ROOT_TAG = "JSCRIPT";

    private final Element contentRoot;

    public CdataElementResponse(String script) {
        contentRoot = DocumentHelper.createElement(ROOT_TAG);
        contentRoot.addCDATA(script == null ? "" : script);
    }

    @Override
    public Element getContentRoot() {
        return contentRoot;
    }
}
