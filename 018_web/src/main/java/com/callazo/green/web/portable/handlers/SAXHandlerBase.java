/*
 * Builds a tree of control elements from SAX events and leaves the rendering to subclasses.
 * startElement creates an element from the factory for each tag and pushes it. endElement pops it
 * and attaches it to the element below, so when the root closes, the element field holds the whole
 * tree for the subclass endDocument to execute. Text is added only when the innermost open element
 * is a Segment.
 */
package com.callazo.green.web.portable.handlers;

import com.callazo.green.web.portable.controls.Element;
import com.callazo.green.web.portable.controls.ElementFactory;
import com.callazo.green.web.portable.controls.IgnoredElement;
import com.callazo.green.web.portable.controls.Segment;
import com.callazo.green.web.portable.controls.UnsupportedControlException;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXHandlerBase extends DefaultHandler
{
    Writer writer;
    HttpServletResponse response;
    HttpServletRequest request;
    SmallTextUserSession user;
    Stack stack = new Stack();
    ElementFactory factory = ElementFactory.getInstance();
    Element element;

    protected SAXHandlerBase(SmallTextUserSession user, PrintWriter writer, HttpServletResponse response,
        HttpServletRequest request)
    {
        this.writer = writer;
        this.response = response;
        this.request = request;

        this.user = user;
        // Called once per handler, before any parsing events arrive.
        this.user.updateBinders();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        // This local shadows the field; only endElement assigns the field.
        Element element = null;
        try
        {
            element = factory.getControl(localName, attributes);
        }
        catch(UnsupportedControlException e)
        {
        }
        // Unknown or unsupported elements are kept on the stack as ignored placeholders
        if (element == null)
        {
            element = new IgnoredElement();
        }
        stack.push(element);
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        element = (Element)stack.pop();
        // The root has no parent, so after its end tag it is left only in the field.
        if (!stack.empty()) ((Element)stack.peek()).addElement(element);
    }

    public void characters(char ch[], int start, int length)
        throws SAXException
    {
        String text = new String(ch, start, length);
        // SAX may split one text run into several calls, and each piece is appended separately.
        // Text inside elements that are not segments, including ignored ones, is dropped.
        Object textContainer = stack.peek();
        if (textContainer instanceof Segment)
            ((Segment)textContainer).addText(text);
    }

    public abstract String getContentType();
}
