/*
 * Emits one JavaScript statement that registers a publication or subscription MessageDefinition
 * with the realm variable written by the enclosing realm tag. doStartTag requires a parent
 * implementing TagParentalInterface and passes that parent's code builder to writeContent.
 * writeContent casts the parent to TagMessageRealm to read the realm id, then writes the
 * attributes as constructor arguments. Failures inside writeContent are written to the page as an
 * invalid-value error instead of being thrown.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagMessageDefinition extends BodyTagSupport
{
    private static final CJTrace trace = new CJTrace(TagMessageDefinition.class);

    private String message;
    private String subscriberid;
    private String publicationid;
    private String messagetypeid;
    private String consumerid;
    private String handler;
    private String form;
    private String priority;

    /**
     * The array is sized 18 so index 17 fits. Slots below 9 are left to
     * BaseTagHelper.initBaseParamNames.
     */
    protected final static int INDEX_MESSAGE = 9;
    protected final static int INDEX_REALMID = 10;
    protected final static int INDEX_SUBSCRIBERID = 11;
    protected final static int INDEX_PUBLICATIONID = 12;
    protected final static int INDEX_MESSAGETYPEID = 13;
    protected final static int INDEX_CONSUMERID = 14;
    protected final static int INDEX_HANDLER = 15;
    protected final static int INDEX_FORM = 16;
    protected final static int INDEX_PRIORITY = 17;

    private static String paramNames[] = new String[18];

    static
    {
        BaseTagHelper.initBaseParamNames( paramNames );

        paramNames[INDEX_MESSAGE] = "message";
        paramNames[INDEX_REALMID] = "realmid";
        paramNames[INDEX_SUBSCRIBERID] = "publicationid";
        paramNames[INDEX_PUBLICATIONID] = "subscriptionid";
        paramNames[INDEX_MESSAGETYPEID] = "messagetypeid";
        paramNames[INDEX_CONSUMERID] = "consumerid";
        paramNames[INDEX_HANDLER] = "handler";
        paramNames[INDEX_FORM] = "form";
        paramNames[INDEX_PRIORITY] = "priority";
    }
    
    public TagMessageDefinition()
    {

    }
    
    /**
     * Allows the tag to be driven outside the JSP container by supplying the page context
     * directly.
     */
    public TagMessageDefinition(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    /******************************************************
     ****       Getter Methods                     *********
     ******************************************************/

    public String getMessage()
    {
        return message;
    }

    public String getSubscriberid()
    {
        return subscriberid;
    }

    public String getPublicationid()
    {
        return publicationid;
    }

    public String getMessagetypeid()
    {
        return messagetypeid;
    }

    public String getConsumerid()
    {
        return consumerid;
    }
    
    public String getHandler()
    {
        return handler;
    }

    public String getForm()
    {
        return form;
    }

    public String getPriority()
    {
        return priority;
    }

    /******************************************************
     ****       Setter Methods                     *********
     ******************************************************/

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setSubscriberid(String subscriberid)
    {
        this.subscriberid = subscriberid;
    }

    public void setPublicationid(String publicationid)
    {
        this.publicationid = publicationid;
    }

    public void setMessagetypeid(String messagetypeid)
    {
        this.messagetypeid = messagetypeid;
    }

    public void setConsumerid(String consumerid)
    {
        this.consumerid = consumerid;
    }

    public void setHandler(String handler)
    {
        this.handler = handler;
    }

    public void setForm(String form)
    {
        this.form = form;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    protected void doRelease()
    {
    }

    /**
     * Writes the message definition script into the builder of the parent tag.
     * The parent must implement TagParentalInterface.
     */
    @Override
    public int doStartTag()
    {
        int returnValue = Tag.EVAL_PAGE;

        // The two missing-parent cases throw runtime exceptions rather than writing an error,
        // because without a suitable parent there is no builder to write to.
        Tag parent = getParent();
        if( parent != null )
        {
            if( parent instanceof TagParentalInterface )
            {
                writeContent( ( (TagParentalInterface) parent ).getBuilder() );
                return returnValue;
            }
            throw new CJRuntimeException( "no proper parent" );
        }
        throw new CJRuntimeException( "no parent" );
    }

    public void writeContent( JavaScriptCodeBuilder builder )
    {
        try
        {

            // At least one id is required. When both are set, subscriberid is used and
            // isPublication is false.
            if( this.getPublicationid() == null && this.getSubscriberid() == null )
                throw new CJException( "both subscription id and publication id are null" );

            // The subscriber id wins when both ids are set. For example, subscriberid "s1" with
            // publicationid "p1" produces addSubscriptionDefinition using "s1".
            boolean isPublication = this.getSubscriberid() == null;

            final String generatedId = isPublication ? this.getPublicationid() : this.getSubscriberid();

            if( trace.verbose )
                trace.info( "building message definition for " + generatedId );

            builder.beginScript();

            // "mock" is used only when there is no parent. doStartTag always requires one, so this
            // applies only when writeContent is called directly.
            String realmId = "mock";

            if( getParent() != null )
            {
                // A parent that is not a TagMessageRealm makes this cast throw, and the catch
                // below reports it through the builder.
                realmId = ( (TagMessageRealm) getParent() ).getRealmid();
            }
            else
            {
                trace.info( "mock object being generated" );
            }
            // The realm id is the name of the JavaScript variable declared by TagMessageRealm, so
            // the call is made on that object.
            builder.append( realmId );

            builder.append( isPublication ? ".addPublicationDefinition(" : ".addSubscriptionDefinition(" );
            builder.append( "new MessageDefinition(" );

            // Argument order in the MessageDefinition constructor: message, chosen id, message
            // type, consumer, handler, form, priority.
            builder.addParameterNoComma( this.getMessage(), true );
            builder.addParameter( generatedId, true );
            builder.addParameter( this.getMessagetypeid(), true );
            builder.addParameter( this.getConsumerid(), true );
            builder.addParameter( this.getHandler(), false );
            builder.addParameter( this.getForm(), true );
            builder.addParameter( this.getPriority(), false );
            builder.append( "));\n" );
            builder.endScript();
        }
        catch( Exception e )
        {
            // Writes the localized message as an invalid-value error into the same output, after
            // anything already appended.
            builder.invalidValueError( e.getLocalizedMessage() );
        }

    }

    public int doEndTag() throws JspTagException
    {
        return Tag.EVAL_PAGE;
    }

}
