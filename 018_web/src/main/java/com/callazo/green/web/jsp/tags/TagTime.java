package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds a time.
 */
public class TagTime extends TagPrimitive {

    public TagTime() {
        setControlinfo("time");
    }

    public TagTime(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
