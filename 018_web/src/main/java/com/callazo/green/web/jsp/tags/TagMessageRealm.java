package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Declares a client-side MessageRealm variable on the page and holds the matching server-side
 * MessageRealm for nested tags. doStartTag creates a code builder on the page output and fetches
 * the realm for the browser session and realm id. It then writes "var <realmid> = new
 * MessageRealm(...)" and registers a page-unload close handler. Child definition and registrant
 * tags reach this tag through getParent and use getBuilder, getRealmid and getCurrentMessageRealm,
 * which return useful values only after doStartTag has run.
 */
public class TagMessageRealm extends BodyTagSupport implements TagParentalInterface
{
    private MessageRealm currentMessageRealm;

    private String realmId;
    private String subscriber;
    private String publisher;
    private String pullInterval;
    private String initialSeqNumber;
    private String strong;
    /**
     * Optional explicit session. When null, doStartTag looks up the current session from the
     * request.
     */
    private WebBrowserSession wbs;
    private JavaScriptCodeBuilder builder;

    public TagMessageRealm()
    {

    }

    public TagMessageRealm(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    public WebBrowserSession getWbs()
    {
        return wbs;
    }

    public void setWbs(WebBrowserSession wbs)
    {
        this.wbs = wbs;
    }

    public void setRealmid(String value)
    {
        realmId = value;
    }

    public void setPublisher(String value)
    {
        publisher = value;
    }

    public void setSubscriber(String value)
    {
        subscriber = value;
    }
    
    public void setPullinterval(String value)
    {
        pullInterval = value;
    }

    public void setInitialSeqNum(String value)
    {
        initialSeqNumber = value;
    }

    @Override
    public void setBuilder(JavaScriptCodeBuilder builder)
    {
        this.builder = builder;
    }
    
    public String getRealmid()
    {
        return realmId;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public String getSubscriber()
    {
        return subscriber;
    }

    public String getPullinterval()
    {
        return pullInterval;
    }

    public String getInitialSeqNum()
    {
        return initialSeqNumber;
    }


    public void setStrong(String value)
    {
        strong = value;
    }

    public String getStrong()
    {
        return strong;
    }

    @Override
    public JavaScriptCodeBuilder getBuilder()
    {
        return builder;
    }

    /**
     * Clears only the realm and session; attributes and the builder are kept.
     */
    protected void doRelease()
    {
        currentMessageRealm = null;
        wbs = null;
    }

    /**
     * Perform setup operations and write the message realm script.
     *
     * @return EVAL_PAGE.
     * @throws javax.servlet.jsp.JspException * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */

    @Override
    public int doStartTag() throws JspException
    {
        // The builder is created before the try block so the catch can report errors through it.
        setBuilder(new JavaScriptCodeBuilder(pageContext.getOut()));

        int returnValue = Tag.EVAL_PAGE;
        try
        {
            // This local variable shadows the field and holds either the injected session or the
            // one found for the request.
            WebBrowserSession wbs = this.getWbs() == null ? (WebBrowserSession)PlatformUserSession.findCurrentSession((HttpServletRequest)pageContext.getRequest()) : this.getWbs();

            currentMessageRealm = MessageRealm.getMessageRealm(wbs, getRealmid());
            // Boolean.parseBoolean treats only "true" in any case as true, so an absent or other
            // value leaves the realm not strong.
            currentMessageRealm.setStrong(this.getStrong() != null && Boolean.parseBoolean(this.getStrong()));

            builder.beginScript();

            // The realm id serves both as the JavaScript variable name and as the first
            // constructor argument. For example, realmid "r1" starts "var r1= new MessageRealm(".
            builder.append("var " + getRealmid() + "= new MessageRealm(");

            builder.addParameterNoComma(getRealmid(), true);
            // Constructor arguments after the id: the realm count, the browser session id, then
            // the pull interval and initial sequence number.
            builder.addParameter(currentMessageRealm.getCount(), true);
            builder.addParameter(String.valueOf(wbs.getId()), true);
            builder.addParameter(this.getPullinterval(), false);
            builder.addParameter(this.getInitialSeqNum(), false);

            builder.append(");\n");

            // Registers the unload handler only if the page defines registerOnUnLoadHandler. The
            // handler carries the realm id as a property for MessageRealm.closeByFunctionId.
            builder.append("if ( this.registerOnUnLoadHandler != null ) {");
            builder.append("  var handler = new Function(\"MessageRealm.closeByFunctionId();\");\n");
            builder.append("  handler.realmId =\"" + this.getRealmid() + "\";");

            builder.append("  this.registerOnUnLoadHandler( handler );\n}");

            builder.endScript();
        }
        catch (Exception e)
        {
            // Any failure, including a missing session or realm, becomes an invalid-value error in
            // the page output rather than an exception.
            builder.invalidValueError(e.getLocalizedMessage());
        }

        return returnValue;
    }

    public int doEndTag() throws JspTagException
    {
        return Tag.EVAL_PAGE;
    }

    public MessageRealm getCurrentMessageRealm()
    {
        return currentMessageRealm;
    }
}
