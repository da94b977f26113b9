package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds a choice of a list (droplist).
 */
public class TagDroplist extends TagPrimitive {

    public TagDroplist() {
        setControlinfo("droplist");
    }

    public TagDroplist(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
