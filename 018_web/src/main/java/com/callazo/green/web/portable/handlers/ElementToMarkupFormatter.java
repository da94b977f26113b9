/*
 * Base for the per-markup formatters that handlers pass to elements while the parsed tree
 * executes. It keeps a registry of text segments keyed by id, so a reference element can find a
 * segment defined elsewhere in the document. Escaping, the empty-line filler, data fields and
 * links are left to subclasses.
 */
package com.callazo.green.web.portable.handlers;

import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.portable.controls.DataControl;
import com.callazo.green.web.portable.controls.Element;
import com.callazo.green.web.portable.controls.I18NText;
import com.callazo.green.web.portable.controls.ILink;
import com.callazo.green.web.portable.controls.Segment;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

/**
 * The element to markup formatter performs all the conversions from Elements to markup.
 * Each line of text is wrapped by processBeginLine()/processEndLine() and written out;
 * links, texts and data controls are converted by processElement().
 */
public abstract class ElementToMarkupFormatter
{
    protected ClientProfile clientProfile;
    protected PrintWriter writer;
    protected HttpServletResponse response;
    /**
     * Maps a segment id to its Segment. Registering the same id twice keeps the later segment, and
     * an unknown id looks up as null.
     */
    protected HashMap textMap = new HashMap();

    protected ElementToMarkupFormatter(ClientProfile clientProfile, PrintWriter writer, HttpServletResponse response)
    {
        this.clientProfile = clientProfile;
        this.writer = writer;
        this.response = response;
    }

    public abstract String escapeText(String s);

    public abstract String processEmptyCharacter();

    public void writeLine(String inside)
    {
        try
        {
            processBeginLine();
            // An empty line is replaced by the subclass filler, so the wrapper is never written
            // empty. An IOException from the hooks abandons the rest of the line without reporting
            // it to the caller.
            writer.write((inside.length() == 0) ? processEmptyCharacter() : inside);
            processEndLine();
        }
        catch(IOException e)
        {
        }
    }

    public void addTextSegment(String id, Segment segment)
    {
        textMap.put(id, segment);
    }

    public Segment getTextSegment(String id)
    {
        return (Segment)textMap.get(id);
    }

    public String processElement(Element element)
    {
        String result = null;

        // Links are tested first, then texts, then data controls; an element of any other type
        // yields null.
        if(element instanceof ILink)
            result = processLink((ILink)element);
        else
            if(element instanceof I18NText)
                result = processText((I18NText)element);
            else
                if(element instanceof DataControl)
                    result = processData((DataControl)element);
        return result;
    }

    public boolean useShortenedDisplayText()
    {
        return false;
    }

    protected abstract String processData(DataControl control);

    protected abstract String processLink(ILink link);

    protected String processText(I18NText control)
    {
        I18NText textControl = control;
        // Narrow screens switch the text to its short key: a width of 20 uses it and 21 does not.
        // The flag is set on the passed element itself.
        if (clientProfile.getScreenWidth() <= 20)
            textControl.setUseShortKey(true);
        return escapeText(textControl.getValue());
    }

    protected void processBeginLine() throws IOException
    {
        writer.write("<p>");
    }

    protected void processEndLine() throws IOException
    {
        writer.write("</p>");
    }

    public ClientProfile getClientProfile()
    {
        return clientProfile;
    }
}
