/*
 * Gives every control tag a lazily filled cache of its templates and the life cycle that ties a
 * tag to its page. The attributes live in the BaseTagHelper, and the accessors at the end only
 * pass through to it, so the tag keeps no attribute state of its own. A tag in a page is set up in
 * doStartTag and writes its control in doEndTag. A tag made in code must get its page context
 * first, and may be refilled by refreshBase before each generateCode call. generateCode checks
 * that the session's associator is a PrimitiveBinder and hands it to the subclass's
 * generateCode_lvl5.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.OutputEngineeringException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The base of the control tags: the attributes every control has (kept by its BaseTagHelper),
 * the session and primitive binder of its page, and the templates its output is made from
 * (templates/NAME.tpl beside this class, see OutputEngineer). A tag writes its control when it
 * ends, or when generateCode is called (a control made in code, for example from a microblock's
 * text).
 */
public abstract class TagBase extends TagSupport {

    /** a control template is missing: {0} its name */
    static final int ERROR_NO_TEMPLATE = 3025;

    /**
     * Templates by name, filled on first use by getTemplate and shared by every tag instance; a
     * name whose load fails is never stored, so a later call tries the resource again.
     */
    private static final Map<String, String> templates = new ConcurrentHashMap<String, String>();

    /**
     * Holds the attributes, session and binder of the tag; generateCode, refreshBase and release
     * all work through it.
     */
    protected BaseTagHelper tagHelper = new BaseTagHelper();

    /**
     * @return the template of that name
     * @throws OutputEngineeringException if there is none
     */
    public static String getTemplate(String name) throws OutputEngineeringException {
        // Two threads asking for the same unloaded name may both read the resource, and each
        // stores what it read.
        String template = templates.get(name);
        if (template == null) {
            // The path is relative to this class's package, so "ControlConditional" is looked up
            // as templates/ControlConditional.tpl beside TagBase.
            try (InputStream in = TagBase.class.getResourceAsStream("templates/" + name + ".tpl")) {
                if (in == null) {
                    throw new OutputEngineeringException(ERROR_NO_TEMPLATE, new String[]{name});
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                // Templates are decoded as UTF-8 whatever the platform's default charset.
                template = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A read error is reported as the same missing-template error, so callers cannot
                // tell the two cases apart.
                throw new OutputEngineeringException(ERROR_NO_TEMPLATE, new String[]{name});
            }
            templates.put(name, template);
        }
        return template;
    }

    /**
     * Sets the tag up for its page (the page's session and binder, see BaseTagHelper.initialization).
     */
    public void initialize(PageContext pageContext) throws JspException {
        // The page context has to be set before initialization, which gets the session and binder
        // from it.
        setPageContext(pageContext);
        tagHelper.initialization(pageContext);
    }

    /**
     * Sets the attributes of a control made in code again, for a tag used more than once.
     */
    public void refreshBase(String blockName, String primitiveName, String primitiveId, String controlId,
                            String controlEditable, String controlDisabled, String controlTabIndex,
                            String controlCategory, String valueBinder) throws JspException {
        // The helper is reset before the new attributes are set and initialized only after them,
        // so initialization works from this call's values.
        tagHelper.reset();
        setBlockname(blockName);
        setPrimname(primitiveName);
        setPrimid(primitiveId);
        setControlid(controlId);
        setEditable(controlEditable);
        setDisabled(controlDisabled);
        setTabindex(controlTabIndex);
        setCategory(controlCategory);
        setValuebinder(valueBinder);
        tagHelper.initialization(pageContext);
    }

    /**
     * Writes the control for the session's page.
     */
    public void generateCode(Writer writer) throws JspException {
        PlatformUserSession us = getUserSession();
        // A tag made in code that skipped initialize has no session yet; it is fetched here from
        // pageContext, which must already be set.
        if (us == null) {
            tagHelper.initialization(pageContext);
            us = getUserSession();
        }
        PrimitiveAssociator associator = us.getAssociator();
        // Controls need the binder to tie their primitives to values; any other associator makes
        // the page fail with the control kind in the message.
        if (!(associator instanceof PrimitiveBinder)) {
            throw new JspException("The page of " + getControlinfo() + " has no primitive binder");
        }
        generateCode_lvl5(writer, (PrimitiveBinder) associator);
    }

    /**
     * Writes the control's markup to the writer; called only from generateCode, after the binder
     * check.
     */
    protected abstract void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder);

    /**
     * Hook for subclasses to drop their own state on release; does nothing here.
     */
    protected void doRelease() {
    }

    @Override
    public int doStartTag() throws JspException {
        initialize(pageContext);
        // The body is never evaluated; all output is written at the end tag.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        // Writes to the page's current out, so the control appears where the end tag stands.
        generateCode(pageContext.getOut());
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        // Releases the helper first, then runs the subclass hook, then TagSupport's own release.
        if (tagHelper != null) {
            tagHelper.release();
        }
        doRelease();
        super.release();
    }

    public void setParameters(Hashtable parameters) {
        tagHelper.setParameters(parameters);
    }

    public PlatformUserSession getUserSession() {
        return tagHelper.getUs();
    }

    public void setUserSession(PlatformUserSession us) {
        tagHelper.setUs(us);
    }

    /**
     * Each accessor passes straight to the helper.
     */
    public void setBlockname(String value) { tagHelper.setBlockname(value); }
    public String getBlockname() { return tagHelper.getBlockname(); }
    public void setPrimname(String value) { tagHelper.setPrimname(value); }
    public String getPrimname() { return tagHelper.getPrimname(); }
    public void setPrimid(String value) { tagHelper.setPrimid(value); }
    public String getPrimid() { return tagHelper.getPrimid(); }
    public void setControlid(String value) { tagHelper.setControlid(value); }
    public String getControlid() { return tagHelper.getControlid(); }
    public void setEditable(String value) { tagHelper.setEditable(value); }
    public String getEditable() { return tagHelper.getEditable(); }
    public void setDisabled(String value) { tagHelper.setDisabled(value); }
    public String getDisabled() { return tagHelper.getDisabled(); }
    public void setTabindex(String value) { tagHelper.setTabindex(value); }
    public String getTabindex() { return tagHelper.getTabindex(); }
    public void setCategory(String value) { tagHelper.setCategory(value); }
    public String getCategory() { return tagHelper.getCategory(); }
    public void setUsercategory(String value) { tagHelper.setUsercategory(value); }
    public String getUsercategory() { return tagHelper.getUsercategory(); }
    public void setValuebinder(String value) { tagHelper.setValuebinder(value); }
    public String getValuebinder() { return tagHelper.getValuebinder(); }
    public ValueBinder getValuebinderObject() { return tagHelper.getValuebinderObject(); }
    public void setScriptable(String value) { tagHelper.setScriptable(value); }
    public String getScriptable() { return tagHelper.getScriptable(); }
    public void setControlinfo(String value) { tagHelper.setControlinfo(value); }
    public String getControlinfo() { return tagHelper.getControlinfo(); }
    public void setUpdateid(String value) { tagHelper.setUpdateid(value); }
    public String getUpdateid() { return tagHelper.getUpdateid(); }
}
