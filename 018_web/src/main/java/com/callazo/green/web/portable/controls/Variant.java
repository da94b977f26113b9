/*
 * Wraps one language-specific segment: setAttributes records the xml:lang code, addElement keeps
 * the segment child and execute delegates to it. Children that are not segments are dropped, and
 * when several segments arrive the last one replaces the earlier ones.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class Variant implements Element
{
    private String language;
    Segment child;

    public String getName()
    {
        return "Variant";
    }

    /**
     * Reads the "xml:lang" attribute.
     */
    public void setAttributes(Attributes attrs)
    {
        language = attrs.getValue("xml:lang");
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        child.execute(markupFormatter, user);
    }

    public void addElement(Element child)
    {
        if (child instanceof Segment)
            this.child = (Segment)child;
    }

    public String getLanguage()
    {
        return language;
    }

    public Segment getSegment()
    {
        return child;
    }
}
