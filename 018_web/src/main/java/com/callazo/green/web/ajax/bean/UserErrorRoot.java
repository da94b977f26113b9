/*
 * Renders the user errors it holds as one dom4j element tree, the content of a message payload.
 * setChildren fills the list, and getContentRoot builds one element per child in list order.
 */
package com.callazo.green.web.ajax.bean;

import com.callazo.green.web.ajax.payload.MessagePayload;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The user errors sent to a page at once: USER_ERRORS with one USER_ERROR (message, detail,
 * infoOnly) each.
 */
public class UserErrorRoot extends MessagePayload {

    private List children = new ArrayList();

    public UserErrorRoot() {
    }

    public void setChildren(List children) {
        this.children = children;
    }

    @Override
    public Element getContentRoot() {
        Element root = DocumentHelper.createElement("USER_ERRORS");
        for (Object child : children) {
            // Each child must be a UserError, or this cast throws ClassCastException.
            UserError error = (UserError) child;
            Element element = root.addElement("USER_ERROR");
            if (error.getMessage() != null) element.addAttribute("message", error.getMessage());
            if (error.getDetailText() != null) element.addAttribute("detail", error.getDetailText());
            // A null infoOnly is written as "false", so this attribute is always present, unlike
            // message and detail.
            element.addAttribute("infoOnly", String.valueOf(Boolean.TRUE.equals(error.getInfoOnly())));
        }
        return root;
    }
}
