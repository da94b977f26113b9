/*
 * Sets up one registrant of the enclosing message realm. doStartTag skips the body, and all work
 * happens in doEndTag. There the parent is cast to TagMessageRealm, the registrant is fetched from
 * the realm that the parent's doStartTag prepared, and init is called on it. Any failure is
 * written as an invalid-value error, through the parent's builder when available or through a new
 * builder on the page output otherwise.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagMessageRegistrant extends BodyTagSupport
{

    protected final static int REGISTRANT_ID = 9;

    private static String paramNames[] = new String[10];

    static
    {
        BaseTagHelper.initBaseParamNames( paramNames );


        // Slot 9 holds an empty name; slots below it are left to BaseTagHelper.initBaseParamNames.
        paramNames[REGISTRANT_ID] = "";
    }

    private String registrantId;

    public TagMessageRegistrant()
    {

    }

    public TagMessageRegistrant(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    /******************************************************
     ****       Setter Methods                     *********
     ******************************************************/

    public void setRegistrantid(String value)
    {
        registrantId = value;
    }

    /******************************************************
     ****       Getter Methods                     *********
     ******************************************************/

    public String getRegistrantid()
    {
        return registrantId;
    }

    protected void doRelease()
    {
        //do nothing
    }

    /**
     * The registrant is set up in doEndTag; the body is skipped.
     */
    @Override
    public int doStartTag() throws JspException
    {
        // Nothing happens at the start tag; the registrant is set up in doEndTag.
        return BodyTagSupport.SKIP_BODY;

    }

    public int doEndTag() throws JspTagException
    {
        Tag parent = this.getParent();

        try
        {

            if( parent == null )
                throw new Exception( "no tag parent" );

            // Depends on the parent's doStartTag having already set the current realm. A parent of
            // another tag type makes the cast throw and leads to the error path below.
            MessageRealm currentMessageRealm = ( (TagMessageRealm) parent ).getCurrentMessageRealm();

            Registrant newRegistrant = currentMessageRealm.getRegistrant( this.getRegistrantid() );

            // allow the registrant to do any needed initialization

            newRegistrant.init();

        }
        catch( Exception e )
        {
            JavaScriptCodeBuilder builder;
            // The instanceof test is false for null, so a missing parent also falls through to a
            // fresh builder on the page output.
            if( parent != null && parent instanceof TagParentalInterface )
            {
                builder = ( (TagParentalInterface) parent ).getBuilder();
            }
            else
            {
                builder = new JavaScriptCodeBuilder( pageContext.getOut() );
            }
            builder.invalidValueError( e.getLocalizedMessage() );
        }

        // The page continues to be evaluated whether or not setup failed.
        return Tag.EVAL_PAGE;
    }
}
