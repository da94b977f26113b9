package com.callazo.green.web.jsp.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A scroll bar of a ScrollPane: an element with the bar's id that the page's script binds to
 * the pane (vertical="true" for the vertical bar).
 */
public class TagScrollBar extends TagSupport {

    private String vertical;

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

    public int doStartTag() throws JspException {
        boolean vert = "true".equals(vertical);
        try {
            pageContext.getOut().write("<div id=\"" + getId() + "\" class=\""
                    + (vert ? "ControlScroll-vbar" : "ControlScroll-hbar") + "\" style=\""
                    + (vert ? "width:14px; height:100%;" : "height:14px; width:100%;") + "\"></div>");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    public void release() {
        super.release();
        vertical = null;
    }
}
