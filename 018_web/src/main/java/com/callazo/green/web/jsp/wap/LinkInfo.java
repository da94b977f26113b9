package com.callazo.green.web.jsp.wap;

/**
 * A link in a microblock's text: where it leads.
 */
public class LinkInfo {

    public String href;

    public LinkInfo(String href) {
        this.href = href;
    }
}
