/*
 * Renders a color picker tag by keeping every attribute and generated fragment in the tag helper's
 * indexed parameter array and expanding two shared templates over that array. The JSP setters and
 * setParameters fill the image slots. generateCode_lvl5 then resolves the bound primitive, either
 * from a given primid or by registering the block and primitive names, and accepts only
 * string-typed primitives. It then fills the primitive-code, icon and control-code slots in turn.
 * Last, it runs the Basic_JS template to the page writer and passes the same array to the
 * primitive's updater, so generated slots must be set before those two steps.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Hashtable;

public class TagColorPicker
extends TagBase
{
    private static final CJTrace trace = new CJTrace(TagColorPicker.class);
    /**
     * These indices name slots 9 to 16 of both paramNames and the helper's value array, so the two
     * must stay aligned; the lower slots are left to BaseTagHelper.initBaseParamNames.
     */
    protected static final int    INDEX_UPIMAGE       = 9;
    protected static final int    INDEX_DOWNIMAGE     = 10;
    protected static final int    INDEX_IMAGESWIDTH   = 11;
    protected static final int    INDEX_IMAGESHEIGHT  = 12;
    protected static final int    INDEX_UPIMAGEINFO   = 13;
    protected static final int    INDEX_DOWNIMAGEINFO = 14;
    protected static final int    INDEX_CONTROL_CODE  = 15;
    protected static final int    INDEX_PRIMITIVE_CODE = 16;
    
    /**
     * Seventeen entries cover indices 0 through INDEX_PRIMITIVE_CODE (16); a new parameter needs a
     * new index and a larger array, and the constructor sizes the value array from this length.
     */
    private static String[]       paramNames = new String[17];
    /**
     * Both engineers are static, so each template is parsed once, on first render, and then shared
     * by every instance of this tag.
     */
    private static OutputEngineer jsEngineer;
    private static OutputEngineer controlEngineer;
    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_UPIMAGE]        = "upimage";
        paramNames[INDEX_DOWNIMAGE]      = "downimage";
        paramNames[INDEX_IMAGESWIDTH]    = "imageswidth";
        paramNames[INDEX_IMAGESHEIGHT]   = "imagesheight";
        paramNames[INDEX_UPIMAGEINFO]    = "upimageinfo";
        paramNames[INDEX_DOWNIMAGEINFO]  = "downimageinfo";
        paramNames[INDEX_CONTROL_CODE]   = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
    }
    

    /** 
     * Construct a TagColorPicker.
     */
    public TagColorPicker()
    {
        // One value slot per parameter name, so every INDEX_ constant can be written through
        // setParameter.
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("colorpicker");
    }
    
    // These are the "setters and getters" to support JSP page tag property setting.
    /**
     * Sets upimg.
     * @param value the value of upimg.
     */
    public void setUpimg( String value )
    {
        tagHelper.setParameter(INDEX_UPIMAGE, value);
    }
    
    /**
     * Sets dnimg.
     * @param value the value of dnimg.
     */
    public void setDnimg( String value )
    {
        tagHelper.setParameter(INDEX_DOWNIMAGE, value);
    }
    
    /**
     * Sets iconwidth.
     * @param value the value of iconwidth.
     */
    public void setIconwidth( String value )
    {
        tagHelper.setParameter(INDEX_IMAGESWIDTH, value);
    }
    
    /**
     * Sets iconheight.
     * @param value the value of iconheight.
     */
    public void setIconheight( String value )
    {
        tagHelper.setParameter(INDEX_IMAGESHEIGHT, value);
    }
    
    /**
     * Gets upimg.
     * @return upimg
     */
    public String getUpimg()
    {
        return tagHelper.getParameter(INDEX_UPIMAGE);
    }
    
    /**
     * Gets dnimg.
     * @return dnimg
     */
    public String getDnimg()
    {
        return tagHelper.getParameter(INDEX_DOWNIMAGE);
    }
    
    /**
     * Gets iconwidth.
     * @return iconwidth
     */
    public String getIconwidth()
    {
        return tagHelper.getParameter(INDEX_IMAGESWIDTH);
    }
    
    /**
     * Gets iconheight.
     * @return iconheight
     */
    public String getIconheight()
    {
        return tagHelper.getParameter(INDEX_IMAGESHEIGHT);
    }
    
    private void setUpimginfo(String value)
    {
        tagHelper.setParameter(INDEX_UPIMAGEINFO, value);
    }

    private void setDownimginfo(String value)
    {
        tagHelper.setParameter(INDEX_DOWNIMAGEINFO, value);
    }

    private void setControlCode(String value)
    {
        tagHelper.setParameter(INDEX_CONTROL_CODE, value);
    }

    private void setPrimitiveCode(String value)
    {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, value);
    }

    private String getUpimginfo()
    {
        return tagHelper.getParameter(INDEX_UPIMAGEINFO);
    }

    private String getDownimginfo()
    {
        return tagHelper.getParameter(INDEX_DOWNIMAGEINFO);
    }

    private String getControlCode()
    {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }

    private String getPrimitiveCode()
    {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }

    /* (non-Javadoc)
     * @see com.callazo.green.web.jsp.tags.TagBase#setParameters(java.util.Hashtable)
     */
    public void setParameters(Hashtable params)
    {
        super.setParameters(params);
		// The hashtable is keyed by the template parameter names ("upimage", "imageswidth", ...),
		// not by the JSP attribute names, but both routes write the same slots.
		setUpimg((String)params.get("upimage"));
		setDnimg((String)params.get("downimage"));
		setIconwidth((String)params.get("imageswidth"));
		setIconheight((String)params.get("imagesheight"));
		// set the user's category for this control
		setUsercategory((String)params.get("usercategory"));
    }

    /* (non-Javadoc)
     * @see com.callazo.green.web.jsp.tags.TagBase#generateCode_lvl5(java.io.Writer, com.callazo.green.web.coreaccess.PrimitiveBinder)
     */
    protected void generateCode_lvl5(Writer                     writer   ,
                                     PrimitiveBinder primBinder)
    {
        // The bound primitive must be a string value.
        String                  idOfPrimitive = null;    // primitive identifier
        SingleValuedAssociation primAssociation = null;  // associations with value and updaters
        JavaScriptCodeBuilder   builder = new JavaScriptCodeBuilder(writer);
        String       blockname = getBlockname();
        String       primname = getPrimname();
        String       primid = getPrimid();

        // check to see if we have been supplied primitive information
        if (primname == null &&
        	primid != null)
        {
            // use the already-provided primid
        	idOfPrimitive = primid;
        }
        else
        {
            try
            {
                // Reached when a primname is given, or when neither primname nor primid is set; a
                // registration failure emits only an error script and no control.
                primAssociation = tagHelper.registerPrimitive(primBinder, blockname, primname, primid, getValuebinderObject());
            }
            catch (CJPrimitiveRegistrationException e)
            {
                // Generate code only for error reporting.
                builder.beginScript();
                builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(),
                                                                    e.getErrorMessageParameters()));
                builder.endScript();
                return;
            }
            catch (PrimitiveAssociator.SkipExpression ignored)
            {
                // A skipped expression ends rendering with no output at all.
                return;
            }
            // check to see if the type for this control is valid
            String primType = builder.getPrimitiveType(primAssociation.getValueType());
            // Only string primitives are accepted; any other type is logged and reported as error
            // 3008 with block name, primitive name and control type, and no control is generated.
            if ( primType != "PrimitiveString"   )
            {
                String msg = "Expression constructed from: " +
                             blockname + " and primname: " +
                             primname  + " evaluates to the wrong primitive type for a " +
                             this.getControlinfo() + " control";
                if ( trace.on ) trace.error(msg);

                builder.beginScript();
                builder.invalidValueError(tagHelper.getErrorMsgText(3008, new String[]{blockname, primname, getControlinfo()}));
                builder.endScript();
                return;
            }
            idOfPrimitive = primAssociation.getId();
        }
        // The resolved id is stored back as the tag's primid before any template is expanded,
        // whether it came from the attribute or from registration.
        this.setPrimid(idOfPrimitive);
        
        // With a preset primid there is no association, so the primitive-code slot becomes an
        // empty string and this method sets no update id.
        if (primAssociation == null)
        {
            this.setPrimitiveCode("");
        }
        else
        {
            // The primitive definition goes to an in-memory writer rather than the page, so it
            // reaches the output only through the primitivecode parameter; the id returned by
            // appendPrimitiveCharStr becomes the update id.
            final CharArrayWriter  primWriter  = new CharArrayWriter();  // value definition
            final JavaScriptCodeBuilder  primBuilder = new JavaScriptCodeBuilder(primWriter);
            this.setUpdateid(primBuilder.appendPrimitiveCharStr(primAssociation));
            this.setPrimitiveCode(primWriter.toString());
        }
        
        // When upimg is null the upimageinfo slot is not written and keeps its earlier value; the
        // same holds for the down image below.
        if (this.getUpimg() != null)
        {
            // build the HTML image tag
            this.setUpimginfo(JavaScriptCodeBuilder.buildIcon(this.getUpimg(),
                                                              this.getIconwidth(),
                                                              this.getIconheight()));
        }

        // build the HTML image tag
        if (this.getDnimg() != null)
        {
            // Both icons share the iconwidth and iconheight values.
            this.setDownimginfo(JavaScriptCodeBuilder.buildIcon(this.getDnimg(),
                                                                this.getIconwidth(),
                                                                this.getIconheight()));
        }

        try
        {
            // the engineer is created once and shared
            if (controlEngineer == null)
            {
                // The template is fetched only when the shared engineer is still null, so later
                // renders reuse the first template.
                controlEngineer = new OutputEngineer(this.getTemplate("ControlColorPicker"), paramNames);
            }
            controlEngineer.setIsFunction(true);
            // The control code is stored in its slot before Basic_JS runs, because that engine
            // reads the same parameter array.
            String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
            this.setControlCode(controlCode);
            
            // the engineer is created once and shared
            if (jsEngineer == null)
            {
                jsEngineer = new OutputEngineer(this.getTemplate("Basic_JS"), paramNames);
            }
            // Unlike the control template, this output is streamed straight to the page writer.
            jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
            
            // The updater gets the full array after both templates have run, so it also sees the
            // generated control and primitive code.
            if (this.getUpdateid() != null)
            {
                if (primAssociation == null)
                {
                    // An update id with no association is only logged; the page output already
                    // written stays as it is.
                    if (trace.on) trace.error("Could not find primitive association containing updater " + this.getUpdateid());
                }
                else
                {
                    primAssociation.retrieveUpdater(this.getUpdateid()).setParameterValues(tagHelper.getParameterValueArray());
                }
            }
        }
        catch (OutputEngineeringException oee)
        {
            // Template expansion errors are reported in the page by their own error number and
            // parameters.
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
            builder.endScript();
        }
        catch (Exception ex)
        {
            // Any other failure is traced with its detail but shown to the user as the generic
            // error 3025 naming only the control type.
            builder.beginScript();
            String msg = "Failure in : " + this.getControlinfo() + "control - " + ex.toString();
            if ( trace.on ) trace.error(msg);
            builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{this.getControlinfo()}));
            builder.endScript();
        }
    }

    /* (non-Javadoc)
     * @see com.callazo.green.web.jsp.tags.TagBase#doRelease()
     */
    protected void doRelease()
    {
        // Release discards the whole helper, together with its parameter array, instead of
        // clearing the individual slots.
        tagHelper = null;
    }

}
