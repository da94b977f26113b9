package com.callazo.green.web.jsp.tags.util;

/**
 * The size of a text input of a control: a fixed one holds between the least and most
 * characters given (its widgetsize attribute "min,max"); otherwise the page sizes it ("auto"),
 * or its style gives a width for the characters shown.
 */
public class WidgetSizeHelper {

    private final boolean fixedWidth;
    private int minChars = 0;
    private int maxChars = 0;

    public WidgetSizeHelper(boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }

    /**
     * @return the value of the input's widgetsize attribute
     */
    public String getWidgetSizeAttribute() {
        return fixedWidth ? minChars + "," + maxChars : "auto";
    }

    /**
     * @param chars          the characters shown
     * @param paddingPerChar the extra width per character, in characters
     * @return the input's style: its width
     */
    public String getStyleInfoAttribute(int chars, float paddingPerChar) {
        return "width:" + Math.round(Math.ceil(chars * (1 + paddingPerChar))) + "ex;";
    }
}
