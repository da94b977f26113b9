package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds a number.
 */
public class TagNumber extends TagPrimitive {

    public TagNumber() {
        setControlinfo("number");
    }

    public TagNumber(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
