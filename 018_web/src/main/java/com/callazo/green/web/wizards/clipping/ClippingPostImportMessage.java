package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.ajax.payload.MessagePayload;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * What the import of a clipping went past, as text for its page: CLIPPING_POST_IMPORT with the
 * text.
 */
public class ClippingPostImportMessage extends MessagePayload {

    private String message = "";

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Element getContentRoot() {
        Element root = DocumentHelper.createElement("CLIPPING_POST_IMPORT");
        root.addText(message);
        return root;
    }
}
