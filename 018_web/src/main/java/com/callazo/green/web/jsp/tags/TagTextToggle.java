package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds a choice shown as text that toggles on a click.
 */
public class TagTextToggle extends TagPrimitive {

    public TagTextToggle() {
        setControlinfo("texttoggle");
    }

    public TagTextToggle(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
