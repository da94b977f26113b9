/*
 * Collects translatable text during parsing: addText appends literal text, and each Placeholder
 * child appends the next numbered slot. execute does nothing, because the text is complete once
 * parsing ends, and getValue or toString return it as a string.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class Segment implements Element
{
    // Stores text in which embedded controls are represented by a numbered
    // place holder, e.g. this: "Begin {0} excluding {1}."
    private StringBuffer value;

    /**
     * Starts at 0 and advances once per Placeholder, so slots are numbered in document order.
     */
    private int nextPlaceholderIndex = 0;

    public Segment()
    {
        value = new StringBuffer();
    }

    public String getName()
    {
        return "Segment";
    }

    public void setAttributes(Attributes attributes)
    {
    }

    public String getValue() {
        return value.toString();
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
    }

    public String toString()
    {
        return getValue();
    }

    public void addText(String text)
    {
        value.append(text);
    }

    public void addElement(Element child)
    {
        // Children of any other type are dropped without a trace.
        if (child instanceof Placeholder)
            value.append("{" + nextPlaceholderIndex++ + "}");
    }
}
