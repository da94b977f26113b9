package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive that holds an octet string.
 */
public class TagOctetStr extends TagPrimitive {

    public TagOctetStr() {
        setControlinfo("octetstr");
    }

    public TagOctetStr(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }
}
