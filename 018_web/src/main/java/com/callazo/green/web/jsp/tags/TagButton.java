package com.callazo.green.web.jsp.tags;

import javax.servlet.jsp.PageContext;

/**
 * The control of a primitive shown as a button: a push button (type 0), a toggle button (1) or
 * a radio button (2); a type may also be given by its name (push, toggle, radio).
 */
public class TagButton extends TagPrimitive {

    public TagButton() {
        setControlinfo("button");
    }

    public TagButton(PageContext pageContext) {
        this();
        this.pageContext = pageContext;
    }

    private static boolean is(String buttonType, int number, String name) {
        return buttonType != null && (buttonType.trim().equals(Integer.toString(number)) || buttonType.trim().equalsIgnoreCase(name));
    }

    public static boolean isPushButton(String buttonType) {
        return is(buttonType, 0, "push");
    }

    public static boolean isToggleButton(String buttonType) {
        return is(buttonType, 1, "toggle");
    }

    public static boolean isRadioButton(String buttonType) {
        return is(buttonType, 2, "radio");
    }
}
