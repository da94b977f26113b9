/*
 * Holds the single child element that fills one {n} slot of a translation unit reference. Only the
 * first child added is kept and later children are ignored. The reference executes this holder,
 * then formats getSubstitute() through the formatter's processElement to get the replacement text.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

/**
 * Optional replacement value found within translation unit reference
 * element.
 */
public class TranslationUnitSubstitution implements Element
{
    private Element substitute;

    public String getName()
    {
        return "TranslationUnitSubstitution";
    }

    public void setAttributes(Attributes attrs)
    {
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        substitute.execute(markupFormatter, user);
    }

    public void addElement(Element child)
    {
        if (substitute == null)
            substitute = child;
    }

    public Element getSubstitute()
    {
        return substitute;
    }
}
