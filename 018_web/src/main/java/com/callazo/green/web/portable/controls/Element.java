package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

/**
 * ElementFactory calls setAttributes right after construction. Containers such as
 * ConditionalTextSection expect their children to be added through addElement before execute.
 */
public interface Element 
{
 /**
     * Return the name of this control
     *
     * @return the name of this control
     */
    String getName();

    /**
     * Set the attributes on this control based on information retrieved when the token for this control was parsed
     *
     * @param attrs the parsed attributes for this control
     */
    void setAttributes(Attributes attrs);

    /**
     * Execute whichever actions this control requires in order to display. This typically involves using the
     * {@code smallTextUserSession} to obtain data from the server core.
     * @param markupFormatter Single or Multi-pass Handler
     * @param  user the user session used when executing this element
     */
    void execute(ElementToMarkupFormatter markupFormatter,SmallTextUserSession user);

    /**
     * Add a minim element to this minim for later execution and display of the contained teaxt.
     *
     * @param child the contained child Control
     */
    void addElement(Element child);
}
