/*
 * Writes a scroll pane as a div wrapping a scrollContent span around the tag body. On close it
 * creates a client-side ScrollPane object, binds the pane to the main frame scrollbars, or writes
 * nothing more, depending on type. The category attribute replaces the default class and styling,
 * while the session's isMobile flag picks native touch scrolling or hidden overflow. The closing
 * tag relies on every path of doStartTag leaving exactly one span and one div open.
 */
package com.callazo.green.web.jsp.tags;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 ViewFrame ScrollPane custom tag.
*/
public class TagScrollPane extends TagSupport
{
    /**
     * Values compared against the type attribute; any other value, including null, is handled like
     * standard when the tag closes.
     */
    public static final String TYPE_STANDARD        = "standard";
    public static final String TYPE_ACTION_PANE     = "override-outer";
    public static final String TYPE_DEPENDENT       = "dependent";

    String id;
    String type;
    String horizbarid;
    String vertbarid;
    String hdependent;
    String vdependent;
    String category;

    public String getId(){return id;}
    public void setId(String id){this.id = id;}

    public String getType(){return type;}
    public void setType(String type){this.type = type;}

    public String getHorizbarid(){return horizbarid;}
    public void setHorizbarid(String horizbarid){this.horizbarid = horizbarid;}

    public String getVertbarid(){return vertbarid;}
    public void setVertbarid(String vertbarid){this.vertbarid = vertbarid;}

    public String getHdependent() {return hdependent;}
    public void setHdependent(String hdependent) {this.hdependent = hdependent;}

    public String getVdependent() {return vdependent;}
    public void setVdependent(String vdependent) {this.vdependent = vdependent;}
    
    public String getCategory() {return category;}
    public void setCategory(String category) {this.category = category;}

    public int doStartTag() throws JspException
    {
        Writer out = pageContext.getOut();
        try
        {
            out.write("<div id=\"" + getId() + "\" ");
            if(getCategory()!= null)
                out.write(" class=\"" + this.getCategory() + "\">");
            else
            {
                out.write(" class=\"ControlScroll-pane\" style=\"width:100%; height:100%; position:relative;");
                //On mobile devices use native touch scrolling; dependent panes
                //render without a scrolling outer div
                Boolean isMobile = (Boolean)pageContext.getSession().getAttribute("isMobile");
                // A missing isMobile attribute counts as desktop.
                if(isMobile != null && isMobile)
                {
                    if(TYPE_DEPENDENT.equals(getType()))
                    {
                        // A dependent pane on mobile gets its content span without the overflow
                        // class and returns early; doEndTag still closes this span and the div.
                        out.write("\"><span id=\"scrollContent\" class=\"ControlScroll-content\">");
                        return EVAL_BODY_INCLUDE;
                    }
                    else
                        out.write(" overflow:auto; -webkit-overflow-scrolling:touch\">");
                }
                else
                {
                    out.write(" overflow:hidden\">");
                }
            }
            
            // Reached by every path except the mobile dependent one, so each opening has the
            // single span and div that doEndTag closes.
            out.write("<span id=\"scrollContent\" class=\"ControlScroll-content  ControlScroll-overflow \" >");
        }
        catch (IOException e)
        {
            throw new JspException("Could not write to page");
        }
        return EVAL_BODY_INCLUDE;
    }



    public int doEndTag() throws JspException
    {
        Writer out = pageContext.getOut();
        try
        {
            out.write("</span></div>");

            // Action panes get a scroll override callback instead of their own ScrollPane object,
            // and dependent panes get no script at all.
            if(TYPE_ACTION_PANE.equals(getType()))
            {
                bindToMainScrollbars(out);
            }
            else if( !TYPE_DEPENDENT.equals(getType()))
            {
                // The id also names the script variable, and a null bar or dependent id is written
                // as the text null inside quotes.
                out.write("<script>var " + getId() + "=new ScrollPane(\"" + getId() + "\", \"" + getHorizbarid() + "\", \"" + getVertbarid() + "\", \"" + getHdependent() + "\", \"" + getVdependent() + "\", \"" +"\");</script>");
            }
        }
        catch (IOException e)
        {
            throw new JspException("Could not write to page");
        }
        return EVAL_PAGE;
    }

    private void bindToMainScrollbars(Writer out) throws IOException
    {
        // Nothing is written on mobile; the pane then keeps the touch scrolling styled in
        // doStartTag unless a category replaced that styling.
        Boolean isMobile = (Boolean)pageContext.getSession().getAttribute("isMobile");
        if(isMobile == null)
            isMobile = false;
        if(!isMobile)
        {
            out.write("<script>" +
        //Callback for scroll events
        "function actionScrollOverride(scrollView)\n" +
        "{\n" +
        "   var content = document.getElementById(\"" + getId() + "\");\n" +
        "   scrollView.setElements( content.parentNode, content);\n" +
        "   scrollView.outerviewport = frameManager.actionContent;\n" +
        "\n");

            // Each dependent list is a comma-separated id string split in the browser; true is
            // passed with the horizontal list and false with the vertical one.
            if(getHdependent() != null)
                out.write("   frameManager.ScrollWindow.addElementsToScrollWindow(window, scrollView, \n" +
                        "\"" + getHdependent()+ "\".split(\",\"), true);\n");
            if(getVdependent() != null)
                out.write("   frameManager.ScrollWindow.addElementsToScrollWindow(window, scrollView, \n" +
                        "\"" + getVdependent()+ "\".split(\",\"), false);\n");

            out.write("   scrollView.handleResize();\n" +
                    "}"  + //END scroll override method
                "</script>");
        }
    }
}
