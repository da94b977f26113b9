package com.callazo.green.web.portable.navigation;

/**
 * An option that also shows the present value of what it leads to (for example a point's value).
 */
public class OptionLinkValue extends OptionLink {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
