package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * The ConditionalTextSection Control Renderer.<P>
 * This is a block of conditional text with optional repeating labels.
 * This class is simply a container.
 */
public class ConditionalTextSection implements Element
{
    /**
     * The label is executed on every call and written as the block's first line, but only when at
     * least one child is visible.
     */
    private I18NText label = new I18NText();
    /**
     * Holds the ConditionalText children until execute runs, then is set to null; execute may
     * therefore run only once per instance.
     */
    private List blockSegments = new ArrayList();
    /**
     * Filled during execute with the children whose showControl() returned true, in the order they
     * were added.
     */
    private List visibleSegments = new ArrayList();
    private  boolean showBlock = false;

    /**
     * Get the name of the control that this renderer represents.
     * @return String the control name
     */
    public String getName()
    {
        return "ConditionalTextSection";
    }

    /**
     * Set the the attributes of the control.
     * @param attrs list of construction time attributes for this control
     */
     public void setAttributes(Attributes attrs)
     {
         label.setAttributes(attrs);
     }

    /**
     * This method ask the renderer to prepare any data needed by the controls display method
     * that requires access to the values of the data source.
     * @param s smallText user session
     */
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession s)
    {
        // start with our label
        label.execute(markupFormatter, s);

        // execute each of the conditional text inside
        ConditionalText cText;
        boolean display;
        Iterator iterator = blockSegments.iterator();
        while(iterator.hasNext())
        {
            // Each child is executed before showControl() is asked, because visibility is only
            // known after execute.
            cText = (ConditionalText)iterator.next();
            cText.execute(markupFormatter, s);
            display = cText.showControl();
            if(display) visibleSegments.add(cText);
            // This becomes true if any child is visible; with no children it stays false and
            // nothing is written.
            showBlock |= display;
        }

        // drop the original list; only the visible controls are kept
        blockSegments = null;

        // output this block if we should
        if(showBlock())
        {
            markupFormatter.writeLine(markupFormatter.processElement(getLabel()));
            StringBuffer sb;
            Iterator controls = getVisibleControls().iterator();
            while(controls.hasNext())
            {
                // space the individual minim text controls
                cText = (ConditionalText)controls.next();
                // Each visible line starts with two formatter empty characters and then the
                // child's escaped display text.
                sb = new StringBuffer( markupFormatter.processEmptyCharacter() );
                sb.append( markupFormatter.processEmptyCharacter() )
                .append( markupFormatter.escapeText(cText.getDisplay()) );
                markupFormatter.writeLine(sb.toString());
            }
        }
    }

    /**
     * Get the label text (<code>I18NText</code>) for this control
     * @return I18NText
     */
    public I18NText getLabel()
    {
        return label;
    }

    /**
     * Should the block of text be displayed or not. This value is determined only after
     * the execute method has been called.
     * @return true if block should be displayed, false otherwise
     */
    public boolean showBlock() { return showBlock; }

    /**
     * After the execute method has been called, this method will return a List of those minims that
     * include text that needs to be displayed.
     * @return List of conditional text controls that are display-ready
     */
    public List getVisibleControls() {return visibleSegments; }

    /**
     * Add a conditional text child to this block; other elements are ignored.
     * @param child the contained child element
     */
    public void addElement(Element child)
    {
        // Once execute has set the list to null, later children are dropped instead of being added
        // to a null list.
        if(child instanceof ConditionalText && blockSegments != null) blockSegments.add(child);
    }
}
