package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds a character string.
 */
public class TagCharStr extends TagPrimitive {

    public TagCharStr() {
        setControlinfo("charstr");
    }

    public TagCharStr(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
