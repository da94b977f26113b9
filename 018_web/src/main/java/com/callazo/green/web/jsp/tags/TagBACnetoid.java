package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds a BACnet object identifier.
 */
public class TagBACnetoid extends TagPrimitive {

    public TagBACnetoid() {
        setControlinfo("bacnetoid");
    }

    public TagBACnetoid(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
