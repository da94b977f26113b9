package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The base of the tags with a body: the attributes every control has (kept by its
 * BaseTagHelper) and the session and primitive binder of its page. A tag writes its start when
 * it starts (doStartTag_lvl5), sees its body once it has been read (doAfterBody_lvl5; the body
 * itself is not written) and writes its end with the page's primitive binder (doEndTag_lvl5).
 */
public abstract class BodyTagBase extends BodyTagSupport {

    protected BaseTagHelper tagHelper = new BaseTagHelper();

    protected abstract void doStartTag_lvl5(Writer out) throws JspTagException;

    protected void doAfterBody_lvl5(Writer out) throws JspTagException {
    }

    protected abstract void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder) throws JspTagException;

    protected void doRelease() {
    }

    @Override
    public int doStartTag() throws JspException {
        tagHelper.initialization(pageContext);
        doStartTag_lvl5(pageContext.getOut());
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doAfterBody() throws JspException {
        doAfterBody_lvl5(getPreviousOut());
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        PrimitiveAssociator associator = getUserSession().getAssociator();
        if (!(associator instanceof PrimitiveBinder)) {
            throw new JspTagException("The page of " + getClass().getSimpleName() + " has no primitive binder");
        }
        doEndTag_lvl5(pageContext.getOut(), (PrimitiveBinder) associator);
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        if (tagHelper != null) {
            tagHelper.release();
        }
        doRelease();
        super.release();
    }

    public PlatformUserSession getUserSession() {
        return tagHelper.getUs();
    }

    public void setBlockname(String value) { tagHelper.setBlockname(value); }
    public String getBlockname() { return tagHelper.getBlockname(); }
    public void setPrimname(String value) { tagHelper.setPrimname(value); }
    public String getPrimname() { return tagHelper.getPrimname(); }
    public void setPrimid(String value) { tagHelper.setPrimid(value); }
    public String getPrimid() { return tagHelper.getPrimid(); }
    public void setControlid(String value) { tagHelper.setControlid(value); }
    public String getControlid() { return tagHelper.getControlid(); }
    public void setCategory(String value) { tagHelper.setCategory(value); }
    public String getCategory() { return tagHelper.getCategory(); }
    public void setEditable(String value) { tagHelper.setEditable(value); }
    public String getEditable() { return tagHelper.getEditable(); }
}
