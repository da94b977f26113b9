package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * The IfChildNodeExistsBlock Control Renderer.
 */
public class IfChildNodeExistsBlock implements Element
{
    private String name;
    private boolean showBlock = false;
    ArrayList children = new ArrayList();

    public IfChildNodeExistsBlock()
    {
    }

    public String getName()
    {
        return "IfChildNodeExistsBlock";
    }

    public void setAttributes(Attributes attrs)
    {
        // When this is null, execute leaves showBlock false.
        this.name = attrs.getValue("name");
    }

    /**
     * This method ask the renderer to prepare any data needed by the controls display method
     * that requires access to the values of the data source.
     * @param user smallText user session
     */
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        // show the block only if the current node has the named child
        if (this.name != null)
        {
            // The check runs against the associator's current node at execute time.
            showBlock = user.getAssociator().getNode().hasChild(this.name);
        }
    }


    public boolean showBlock() { return showBlock; }

    /**
     * Add a child element to this block.
     * @param child the contained child element Control
     */
    public void addElement(Element child)
    {
        // Children are only collected; execute evaluates the condition alone.
        children.add(child);
    }
}
