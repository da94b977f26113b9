/*
 * A marker element with no attributes, output or children, whose only effect comes through
 * Segment.addElement, which turns each one into the next numbered slot.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class Placeholder implements Element
{
    public String getName() {
        return "Placeholder";
    }

    public void setAttributes(Attributes attributes) {
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user) {
    }

    public void addElement(Element child) {
    }
}
