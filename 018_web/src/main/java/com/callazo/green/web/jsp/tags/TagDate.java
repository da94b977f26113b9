package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds a date.
 */
public class TagDate extends TagPrimitive {

    public TagDate() {
        setControlinfo("date");
    }

    public TagDate(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
