package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * The IgnoredElement that will process its children.
 */
public class IgnoredElement implements Element
{
    /**
     * This element has no attributes or output of its own. It only runs its children.
     */
    ArrayList children = new ArrayList();

    public String getName()
    {
        return "Ignored Element";
    }

    /**
     * All attributes are discarded.
     */
    public void setAttributes(Attributes attrs)
    {
    }

    /**
     * This method ask the renderer to prepare any data needed by the controls display method
     * that requires access to the values of the data source.
     * @param s smallText user session
     */
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession s)
    {
        // Children run in the order they were added, with the same formatter and session.
        Iterator iterator = children.iterator();
        while (iterator.hasNext())
        {
            Element element = (Element)iterator.next();
            element.execute(markupFormatter, s);
        }
    }

    public void addElement(Element child)
    {
        children.add(child);
    }
}
