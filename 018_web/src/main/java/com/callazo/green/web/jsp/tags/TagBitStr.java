/*
 * Renders a bit-string control in a JSP page. Tag attributes, a parameter table or the static
 * create entry point fill a value array whose slots are fixed indexes, and generateCode_lvl5 turns
 * that array into output. It first binds the tag to a single-valued association limited to the
 * bit-string primitive type and may capture primitive script in a side buffer. It then fills a
 * control template and a script template from the same array. Both template engines are static and
 * built on first use, so every instance shares them, and most failures are written into the page
 * as an invalid-value script rather than thrown.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.jsp.PageContext;

public class TagBitStr extends TagBase {
    private final static CJTrace trace = new CJTrace(TagBitStr.class);

    /**
     * Passed to setupSingleValuedAssociation as the set of primitive type names this control
     * accepts.
     */
    private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList("PrimitiveBitString"));

    /**
     * Slots 9 to 15 follow the base slots filled by initBaseParamNames; the same index is used in
     * paramNames and in the helper's value array, so each name lines up with its value when a
     * template is filled.
     */
    protected static final int INDEX_SIZE = 9;
    protected static final int INDEX_BITINDEX = 10;
    protected static final int INDEX_BITONCHAR = 11;
    protected static final int INDEX_BITOFFCHAR = 12;
	protected static final int INDEX_REVERSEORDER = 13;

	protected static final int INDEX_CONTROL_CODE = 14;
	protected static final int INDEX_PRIMITIVE_CODE = 15;

    /**
     * Sixteen entries, one for each index 0 to 15; a new index beyond 15 needs this array to grow.
     */
    private static String[] paramNames = new String[16];

    /**
     * Shared by all instances and created on the first call to generateCode_lvl5.
     */
    private static OutputEngineer jsEngineer;
	private static OutputEngineer controlEngineer;

	static  // Initialize paramnames array (note: assumes the first 9 are standard for all controls)
	{
		BaseTagHelper.initBaseParamNames(paramNames);
		paramNames[INDEX_SIZE] = "size";
		paramNames[INDEX_BITINDEX] = "bitindex";
		paramNames[INDEX_BITONCHAR] = "bitonchar";
		paramNames[INDEX_BITOFFCHAR] = "bitoffchar";
		paramNames[INDEX_REVERSEORDER] = "reverseorder";

		paramNames[INDEX_CONTROL_CODE] = "controlcode";
		paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
	}


    public TagBitStr() {
        // Sizing the value array from paramNames makes every index constant a valid slot.
        tagHelper.setParameterValueArray(new String[paramNames.length] );
        setControlinfo("bitstr");
    }

    public TagBitStr(PageContext pc) {
        pageContext = pc;
        tagHelper.setParameterValueArray(new String[paramNames.length] );
        setControlinfo("bitstr");
    }

    public void setSize(String size) {tagHelper.setParameter(INDEX_SIZE, size);}
    public void setBitindex(String bitindex) {tagHelper.setParameter(INDEX_BITINDEX, bitindex);}
    public void setBitonchar(String bitonchar) {tagHelper.setParameter(INDEX_BITONCHAR, bitonchar);}
    public void setBitoffchar(String bitoffchar) {tagHelper.setParameter(INDEX_BITOFFCHAR, bitoffchar);}
    public void setReverseorder(String orderr) {tagHelper.setParameter(INDEX_REVERSEORDER, orderr);}

    public String getSize() {return tagHelper.getParameter(INDEX_SIZE);}
    public String getBitindex() {return tagHelper.getParameter(INDEX_BITINDEX);}
    public String getBitonchar() {return tagHelper.getParameter(INDEX_BITONCHAR);}
    public String getBitoffchar() {return tagHelper.getParameter(INDEX_BITOFFCHAR);}
    public String getReverseorder() {return tagHelper.getParameter(INDEX_REVERSEORDER);}

    private  void setControlCode(String code) {tagHelper.setParameter(INDEX_CONTROL_CODE,code);}
     private  void setPrimitiveCode(String code) {tagHelper.setParameter(INDEX_PRIMITIVE_CODE,code);}

     private  String getControlCode() {return tagHelper.getParameter(INDEX_CONTROL_CODE);}
     private  String getPrimitiveCode() {return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);}

	/**
	 * Keeps one instance per page context under a page attribute, so repeated controls on a page
	 * reuse one tag object; each call overwrites the base and bit-string slots before generating.
	 */
	public static void create( String blockName, String primitiveName, String primitiveId,
                               String controlId, String controlEditable, String controlDisabled, String controlTabIndex,
                               String controlSize, String controlBitindex, String controlBitonchar, String controlBitoffchar, String controlReverseorder, String controlCategory,
                               String valueBinder,
					           Writer out, PageContext pageContext) throws Exception {

       TagBitStr instance  = (TagBitStr) pageContext.getAttribute("TagBitStrKey");
       // The first call on a page creates and initializes the instance, and later calls find it in
       // the attribute.
       if (instance == null) {
           instance = new TagBitStr();
	       instance.initialize(pageContext);
           pageContext.setAttribute("TagBitStrKey",instance);
		}

        instance.refreshBase( blockName,  primitiveName,  primitiveId, controlId,controlEditable, controlDisabled, controlTabIndex, controlCategory, valueBinder);
        instance.setSize(controlSize);
        instance.setBitindex(controlBitindex);
        instance.setBitonchar(controlBitonchar);
        instance.setBitoffchar(controlBitoffchar);
        instance.setReverseorder(controlReverseorder);
		instance.generateCode( out );
	}


    /**
     * Copies the bit-string attributes after the base ones; a missing key stores null in that
     * slot.
     */
    public void setParameters(Hashtable t) {
		super.setParameters(t);
        setSize((String)t.get("size"));
        setBitonchar((String)t.get("bitonchar"));
        setBitoffchar((String)t.get("bitoffchar"));
        setReverseorder((String)t.get("reverseorder"));
        setBitindex((String)t.get("bitindex"));
	}


    /**
     * The control template's output is stored in the controlcode slot before the script template
     * runs, so the script template sees it along with the primitive code.
     */
    protected void generateCode_lvl5( Writer out, PrimitiveBinder primBinder )
	{
        SingleValuedAssociation primAssociation = null;
		JavaScriptCodeBuilder jsCode = new JavaScriptCodeBuilder(out);
		
		try {
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, jsCode);
        } catch (CJPrimitiveRegistrationException cJPREx) {
           trace.error(tagHelper.getErrorMsgText(cJPREx.getErrorNumber(), cJPREx.getErrorMessageParameters()), cJPREx);
			jsCode.beginScript();
            jsCode.invalidValueError(tagHelper.getErrorMsgText(cJPREx.getErrorNumber(), cJPREx.getErrorMessageParameters()));
            jsCode.endScript();
            return;
        } catch (PrimitiveAssociator.SkipExpression skipExpression) {
            return;
		}

        // Primitive script is built only for an association not yet initialized, and its updater
        // id is kept so that updater can receive the parameter values later.
        if( primAssociation != null && !primAssociation.isInitialized() )
        {
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);

            setUpdateid(primBuilder.appendPrimitiveBitStr(primAssociation));
            setPrimitiveCode(primWriter.toString());
        }
        else
        {
            // Clearing both values matters because a reused instance would otherwise carry the
            // previous control's primitive code and updater id.
            setPrimitiveCode("");
            setUpdateid(null);
        }

		try {
			// The first call builds the engine from the ControlBitStr template; later calls on any
			// page reuse it.
			if (controlEngineer == null)  // only for first control of requested type
				controlEngineer = new OutputEngineer( getTemplate("ControlBitStr"), paramNames  );
			controlEngineer.setIsFunction(true);

			String controlCode  = controlEngineer.generateOutput( tagHelper.getParameterValueArray() );
			setControlCode(controlCode);

			if (jsEngineer == null)  // only for first control of requested type
				jsEngineer = new OutputEngineer( getTemplate("Basic_JS"), paramNames  );

			// Unlike the control output, which is captured as a string, this output is written
			// straight to the page.
			jsEngineer.generateOutput( tagHelper.getParameterValueArray(), out );
            
            // The updater receives the completed array, including the generated control and
            // primitive code.
            if (getUpdateid() != null) {
                if (primAssociation == null) {
			        if (trace.on) trace.error("Could not find primitive association containing updater " + getUpdateid());
                } else {
                    primAssociation.retrieveUpdater(getUpdateid()).setParameterValues(tagHelper.getParameterValueArray());
                }
            }


		} catch ( OutputEngineeringException oee ) {
			jsCode.beginScript();
			jsCode.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
			jsCode.endScript();
		} catch ( Exception ex ) {
			jsCode.beginScript();
			// The detailed message goes only to the trace; the page shows error 3025 with the
			// control type as its parameter.
			String msg = "Failure in : " + getControlinfo() + "control - " + ex.toString();
			if (trace.on) trace.error(msg);
			jsCode.invalidValueError(tagHelper.getErrorMsgText(3025,new String[]{getControlinfo()}));
			jsCode.endScript();
		}
		
	}


    /**
     * Drops the reference to the helper that holds the parameter array.
     */
    protected void doRelease() {
        tagHelper = null;
    }

}
