/*
 * Renders a numeric duration bound to a primitive as a JSP tag, in one of three forms: a
 * scriptable JavaScript control, editable HTML inputs, or read-only HTML. Attribute values and
 * values computed during rendering share one string array, indexed by the INDEX_* constants and
 * named by paramNames, so templates can refer to them by name. generateCode_lvl5 sets up the
 * primitive association and picks a writer. The two HTML writers first call buildInnerWidgets,
 * which configures a MinSecFormatter, registers an updater and renders the per-unit input widgets
 * into the value slot before the outer template runs. Template engines are held in static fields,
 * created on first use and reused by every later render.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.formatters.MinSecFormatter;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.MinSecUpdater;
import com.callazo.green.web.jsp.tags.util.WidgetSizeHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.jsp.PageContext;

public class TagMinSec extends TagBase implements AttributeNameConstants
{
	private static final CJTrace trace = new CJTrace(TagMinSec.class);
	/**
	 * Passed to setupSingleValuedAssociation so that the association only accepts primitives of
	 * this type.
	 */
	private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList(new String[] { "PrimitiveNumber"}));
	
	// array of input tag parameter names
	protected static final int INDEX_SIZE = 9;
	/**
	 * These indices address the shared parameter value array. initBaseParamNames runs before the
	 * names below are written, so if it fills any of these slots, the name set here is the one
	 * that stays.
	 */
	protected static final int INDEX_ISFIXEDWIDTH = 10;
	protected static final int INDEX_SHOWHOURS = 11;
	protected static final int INDEX_SHOWSECONDS = 12;
	protected static final int INDEX_CLASS = 14;
	protected static final int INDEX_VALUE = 15;
	protected static final int INDEX_CONTROL_CODE = 16;
	protected static final int INDEX_PRIMITIVE_CODE = 17;
	protected static final int INDEX_MASTERVALUE = 18;
	protected static final int INDEX_SCALINGFACTOR = 19;
	protected static final int INDEX_SHOWDAYS = 20;
	protected static final int INDEX_USEEXTTEXT = 21;
	protected static final int INDEX_EXTTEXTARR = 22;
	
	/**
	 * Holds one name per value slot; every OutputEngineer in this class is built with it, so a
	 * template sees each value under the name at the same index.
	 */
	private static String [] paramNames;
	
	static
	{
		// Sized to the highest index plus one, so this array has 23 slots and INDEX_EXTTEXTARR
		// (22) is the last valid slot.
		paramNames = new String[INDEX_EXTTEXTARR + 1];
		BaseTagHelper.initBaseParamNames(paramNames);
		paramNames[INDEX_SIZE] = "size";
		paramNames[INDEX_ISFIXEDWIDTH] = "isfixedwidth";
		paramNames[INDEX_SHOWHOURS] = "showhours";
		paramNames[INDEX_SHOWSECONDS] = "showseconds";
		paramNames[INDEX_CLASS] = "class";
		paramNames[INDEX_VALUE] = "value";
		paramNames[INDEX_CONTROL_CODE] = "controlcode";
		paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
		paramNames[INDEX_MASTERVALUE] = "mastervalue";
		paramNames[INDEX_SCALINGFACTOR] = "scalingfactor";
		paramNames[INDEX_SHOWDAYS] = "showdays";
		paramNames[INDEX_USEEXTTEXT] = "useexttext";
		paramNames[INDEX_EXTTEXTARR] = "exttextarr";
	}
	
	// array of input text tag parameter names
	private static final int INDEX_INNER_CLASS = 0;
	/**
	 * These index a separate per-widget value array used only with innerParamNames, not the tag's
	 * main parameter array.
	 */
	private static final int INDEX_INNER_STYLE = 1;
	private static final int INDEX_INNER_TABINDEX = 2;
	private static final int INDEX_INNER_VALUE = 3;
	private static final int INDEX_INNER_SIZE = 4;
	private static final int INDEX_INNER_WIDGETSIZE = 5;
	
	
	/**
	 * Order must match the INDEX_INNER_* constants, because names and values are paired by index.
	 */
	private static String [] innerParamNames = new String []
    {
        "class",            // INDEX_INNER_CLASS
        "textstyleinfo",    // INDEX_INNER_STYLE
        "tabindex",         // INDEX_INNER_TABINDEX
        "value",			// INDEX_INNER_VALUE
        "size",			    // INDEX_INNER_SIZE
        "widgetsize"		// INDEX_INNER_WIDGETSIZE

    };
	
	/**
	 * Each engine is built lazily by the write method that first needs it and is reused for every
	 * later render.
	 */
	private static OutputEngineer htmlEngineer;
	private static OutputEngineer htmljsEngineer;
	private static OutputEngineer jsEngineer;
	private static OutputEngineer controlEngineer;
	
	public TagMinSec()
	{
		super();		
		// The value array gets the same length as paramNames, so every named slot has a value
		// position.
		tagHelper.setParameterValueArray(new String[paramNames.length]);
		setControlinfo("minsec");
	}
	
	public TagMinSec(PageContext _pageContext)
	{
		// Unlike create(), this constructor stores the page context directly and does not call
		// initialize.
		pageContext = _pageContext;
		tagHelper.setParameterValueArray(new String[paramNames.length]);
        setControlinfo("minsec");
	}
	
	/**
	 * Setters and getters store and return attribute text exactly as given. Parsing it into
	 * booleans, integers or factors happens only during rendering.
	 */
	public void setSize(String size)
    {
        tagHelper.setParameter(INDEX_SIZE, size);
    }

    public void setIsfixedwidth(String isfixedwidth)
    {
        tagHelper.setParameter(INDEX_ISFIXEDWIDTH, isfixedwidth);
    }

    public void setShowhours(String showhours)
    {
        tagHelper.setParameter(INDEX_SHOWHOURS, showhours);
    }

    public void setShowseconds(String showseconds)
    {
        tagHelper.setParameter(INDEX_SHOWSECONDS, showseconds);
    }
    
    public void setScalingfactor(String sf)
    {
    	tagHelper.setParameter(INDEX_SCALINGFACTOR, sf);
    }
    
    public void setShowdays(String sd)
    {
    	tagHelper.setParameter(INDEX_SHOWDAYS, sd);
    }
    
    /**
     * Stores into the slot whose template name is "useexttext", the same key that setParameters
     * reads.
     */
    public void setUseextendedtext(String et)
    {
    	tagHelper.setParameter(INDEX_USEEXTTEXT, et);
    }
	
    public String getSize()
    {
        return tagHelper.getParameter(INDEX_SIZE);
    }

    public String getIsfixedwidth()
    {
        return tagHelper.getParameter(INDEX_ISFIXEDWIDTH);
    }

    public String getShowhours()
    {
        return tagHelper.getParameter(INDEX_SHOWHOURS);
    }

    public String getShowseconds()
    {
        return tagHelper.getParameter(INDEX_SHOWSECONDS);
    }
    
    public String getScalingfactor()
    {
    	return tagHelper.getParameter(INDEX_SCALINGFACTOR);
    }
    
    public String getShowdays()
    {
    	return tagHelper.getParameter(INDEX_SHOWDAYS);
    }
    
    public String getUseextendedtext()
    {
    	return tagHelper.getParameter(INDEX_USEEXTTEXT);
    }
    
    
	/**
	 * These private accessors hold values computed while rendering (widget HTML, classes,
	 * generated code, master value), not tag attributes.
	 */
	private void setValue(String value)
    {
        tagHelper.setParameter(INDEX_VALUE, value);
    }
    
    private void setStyleClass(String cls)
    {
        tagHelper.setParameter(INDEX_CLASS, cls);
    }
    
    private void setControlCode(String code)
    {
        tagHelper.setParameter(INDEX_CONTROL_CODE, code);
    }
    
    private void setPrimitiveCode(String code)
    {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, code);
    }
    
    private void setMasterValue(String mv)
    {
        tagHelper.setParameter(INDEX_MASTERVALUE, mv);
    }
    
    private void setExttextarr(String et)
    {
    	tagHelper.setParameter(INDEX_EXTTEXTARR, et);
    }
    
    private String getValue()
    {
        return tagHelper.getParameter(INDEX_VALUE);
    }
        
    private String getStyleClass()
    {
        return tagHelper.getParameter(INDEX_CLASS);
    }
    
    private String getControlCode()
    {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }
    
    private String getPrimitiveCode()
    {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }
    
    private String getMasterValue()
    {
        return tagHelper.getParameter(INDEX_MASTERVALUE);

    }
    
    
    /**
     * One instance is kept per page context under "TagMinSecKey" and reused by later calls on the
     * same page. Each call refreshes the base parameters and then overwrites size, hours, seconds
     * and fixed-width. Other slots, such as scaling factor, show days and extended text, keep
     * whatever the reused instance already holds.
     */
    public static void create
    (
	    String blockName,
	    String primitiveName,
	    String primitiveId,
        String controlId,
        String controlEditable,
        String controlDisabled,
        String controlTabIndex,
        String controlShowHours,
        String controlShowSeconds,
        String controlSize,
        String controlIsFixedWidth,
        String controlCategory,
        String valueBinder,
	    Writer out, PageContext pageContext
    )
    throws Exception
    {
	    TagMinSec instance = (TagMinSec) pageContext.getAttribute("TagMinSecKey");
	    if (instance == null)
	    {
		    instance = new TagMinSec();
		    instance.initialize(pageContext);
		    pageContext.setAttribute("TagMinSecKey", instance);
	    }
	
	    // this allows instrumented template to refresh the base parameters
	    instance.refreshBase
	    (
	        blockName,
	        primitiveName,
	        primitiveId,
	        controlId,
	        controlEditable,
	        controlDisabled,
	        controlTabIndex,
	        controlCategory,
	        valueBinder
	    );
	
	    
	    // now set this tag's parameters
	    instance.setSize(controlSize);
	    instance.setShowhours(controlShowHours);
	    instance.setShowseconds(controlShowSeconds);
	    instance.setIsfixedwidth(controlIsFixedWidth);

	    
	    // output the formatted results
	    // ... after generating code.
	    instance.generateCode(out);
    }
    
    /**
     * Hashtable.get yields null for an absent key, so each attribute missing from the table is
     * passed to its setter as null.
     */
    public void setParameters(Hashtable parameters)
    {
        super.setParameters(parameters);
        setShowhours((String) parameters.get("showhours"));
        setShowseconds((String) parameters.get("showseconds"));
        setIsfixedwidth((String) parameters.get("isfixedwidth"));
        setSize((String) parameters.get("size"));
        setScalingfactor((String)parameters.get("scalingfactor"));
        setShowdays((String)parameters.get("showdays"));
        setUseextendedtext((String)parameters.get("useexttext"));
        setUsercategory((String) parameters.get("usercategory"));
    }
    
    /**
     * Forces scripting when a control or primitive id exists, when days are shown, or when
     * extended text is used. It then binds the primitive, normalises the scaling factor and writes
     * output in one of three forms. Errors are reported as an inline script rather than thrown.
     */
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {	    
	    SingleValuedAssociation primAssociation = null;
	         
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder( writer );
        WebBrowserSession us = (WebBrowserSession) getUserSession();
        
        // set scriptable if there is a control ID or primitive ID
        if (getControlid() != null || getPrimid() != null)
	        setScriptable("true");
        // if show days is selected, we will need scripting
        if (BaseTagHelper.stringToBoolean(getShowdays()))
			setScriptable("true");
        
        // if use extended text is selected, set up the text array
        if (BaseTagHelper.stringToBoolean(getUseextendedtext()))
        {
       		// set up the extended text array
       		String[] timeTextArr = new String[4];
       		// Fills the labels in the order days, hours, minutes, seconds. buildArray turns them
       		// into array text, which is stored in the exttextarr slot for the templates.
       		I18NTextHelper textHelper = new I18NTextHelper();
       		timeTextArr[0] = textHelper.getTextByResource("Days","StaticText",pageContext,us);
       		timeTextArr[1] = textHelper.getTextByResource("Hours","StaticText",pageContext,us);
       		timeTextArr[2] = textHelper.getTextByResource("Minutes","StaticText",pageContext,us);
       		timeTextArr[3] = textHelper.getTextByResource("Seconds","StaticText",pageContext,us);
       		
       		// convert to array representation
       		setExttextarr(JavaScriptCodeBuilder.buildArray(timeTextArr));
       		// set scriptable true
       		setScriptable("true");
        }

        try
        {
	        // Binds this tag to a single-valued association restricted to ALLOWED_TYPES. The two
	        // catches below end rendering early.
	        primAssociation = tagHelper.setupSingleValuedAssociation( primBinder, ALLOWED_TYPES, builder );
        }
        catch( CJPrimitiveRegistrationException e )
        {
        	// On a registration failure, the message is logged and also written as an error
        	// script, and no widget output is produced.
        	trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(),e.getErrorMessageParameters()),e);
	        builder.beginScript();
	        builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(),e.getErrorMessageParameters()));
	        builder.endScript();
	        return;
        }
        catch( PrimitiveAssociator.SkipExpression e )
        {
        	// silently skip!
        	return;
        }
                  
        // Normalises the scaling factor text before buildInnerWidgets parses it with
        // Double.parseDouble.
        setScalingfactor(ScalingFactorValue.passiveEvalToFactor(getScalingfactor()));
        
	    // scriptable, editable or read-only output
        try
        {
	    	// Scriptable output takes precedence. Otherwise editable output needs the editable
	    	// flag (true when unset) and a writable association. Example: no control or primitive
	    	// id, showdays and useexttext false, editable unset and a writable association gives
	    	// convertible HTML.
	    	if (BaseTagHelper.stringToBoolean(getScriptable()))
	        	writeScriptableCode(primAssociation, writer);
	        else if (BaseTagHelper.stringToBooleanDefaultTrue(getEditable())
	        	&& primAssociation.isWritable())
	        	writeConvertibleHtmlCode(primAssociation, writer);
			else
				writeNonEditableHtmlCode(primAssociation, writer);

	        // UPDATEID is set by the write above only when an association exists, so this check
	        // depends on the write having run first.
	        if (getUpdateid() != null)
	        {
		        // Only the trace reports a missing association here; nothing is written to the
		        // page.
		        if (primAssociation == null)
		        {
		        	if (trace.on) trace.error("Could not find primitive association containing updater " +
				        							getUpdateid());
		        }
		        else
		        {
		            // Hands the updater registered under this id the full parameter array as it
		            // stands after output, then attaches variable state for the page.
		            primAssociation.retrieveUpdater(getUpdateid())
		                    .setParameterValues(tagHelper.getParameterValueArray());
		            tagHelper.attachVariableState( pageContext, primAssociation, primBinder, writer );
		        }
	        }
        }
        catch (OutputEngineeringException oee)
        {
	        // Template engine failures carry their own error number and parameters, which are
	        // shown as an error script.
	        builder.beginScript();
	        builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(),oee.getErrorMessageParameters()));
	        builder.endScript();
        }
        catch( Exception e )
        {
	        builder.beginScript();
	        // Any other failure is shown to the user as message 3025 with the control info. The
	        // detailed text is only logged when tracing is on.
	        String errmsg = "Failure in : " + getControlinfo() + "control - " + e.toString();
	        if (trace.on) trace.error(errmsg);
	        builder.invalidValueError(tagHelper.getErrorMsgText(3025,new String[] { getControlinfo() }));
	        builder.endScript();
        }
    }
    
	/**
	 * Writes the widgets in the order hours, separator, minutes, then separator and seconds, into
	 * a buffer returned as one string. Only the leading widget may resize. For example, with hours
	 * shown and no days, hours can resize, while minutes and seconds take their formatter widths.
	 * No days widget is written here.
	 */
	private String generateWidgetHTMLCode(String categoryBase, String minSecValue,
											MinSecFormatter formatter, boolean isWritable)
			throws OutputEngineeringException, IOException
	{
		Writer widgetWriter = new CharArrayWriter();

		String inputClasses = getInnerClasses(categoryBase, isWritable);

		boolean hasHours = formatter.hasHours();
		boolean hasDays = formatter.hasDays();
		// if formatter has hours, add hours
		if (hasHours)
		{
			String htmlHoursString = formatter.getHoursString(minSecValue);
			generateSingleWidgetsHTMLCode(CJIO.html(htmlHoursString), inputClasses,
										formatter.getHoursFixedWidth(htmlHoursString),
										isWritable,
										false,
										widgetWriter,
										(hasDays ? false : true));

			// The separator follows the hours widget, so minutes always come after it.
			widgetWriter.write(formatter.getSeparator());
		}

		String htmlMinutesString = formatter.getMinutesString(minSecValue);
		generateSingleWidgetsHTMLCode(CJIO.html(htmlMinutesString), inputClasses,
									formatter.getMinutesFixedWidth(htmlMinutesString),
									isWritable,
									false,
									widgetWriter,
									(hasHours ? false : true));
		
		if (formatter.hasSeconds())
		{
			widgetWriter.write(formatter.getSeparator());
			String htmlSecondsString = formatter.getSecondsString(minSecValue);
			generateSingleWidgetsHTMLCode(CJIO.html(htmlSecondsString), inputClasses,
										formatter.getSecondsFixedWidth(),
										isWritable,
										false,
										widgetWriter,
										false);
		}
		return widgetWriter.toString();
	}


	/**
	 * Renders one input through the editable or display inner template. Every caller here passes
	 * addSeparator false, so the style ratio used is always 0.4f.
	 */
	private void generateSingleWidgetsHTMLCode(String widgetValue, String inputClasses,
	                                   int widgetSize, boolean isWritable, boolean addSeparator,
	                                   Writer widgetWriter, boolean canResize)
			throws OutputEngineeringException, IOException
	{
		// Rebuilt on every call because the template depends on isWritable. Engineer and values
		// are local to this call, so concurrent renders do not share them.
		OutputEngineer htmlWidgetEngineer = new OutputEngineer(getTemplate(isWritable ? "InnerWidgetTextInputEditable_HTML"
		                                                 : "InnerWidgetTextInput_HTML"), innerParamNames);
		// A slot not written in this call stays null; INDEX_INNER_SIZE is written only on the
		// non-resizable path.
		String [] innerParamValues = new String [innerParamNames.length];
		
		innerParamValues[INDEX_INNER_CLASS] = inputClasses;
		innerParamValues[INDEX_INNER_VALUE] = widgetValue;
		
		innerParamValues[INDEX_INNER_TABINDEX] = this.getTabindex();
		
		boolean isfixedwidth = BaseTagHelper.stringToBoolean(getIsfixedwidth());
        WidgetSizeHelper sizeHelper = new WidgetSizeHelper(isfixedwidth);
        
        // Fixed width pins the size helper's minimum and maximum to widgetSize. A resizable widget
        // keeps the helper's default sizing. Both give an empty style, and the size slot stays
        // null.
        if (canResize || isfixedwidth)
        {
	        if (isfixedwidth)
	        {
		        sizeHelper.setMinChars(widgetSize);
		        sizeHelper.setMaxChars(widgetSize);
	        }
	        
	        innerParamValues[INDEX_INNER_WIDGETSIZE] = sizeHelper.getWidgetSizeAttribute();
			innerParamValues[INDEX_INNER_STYLE] = "";
		}
		else
		{
			// The display length is at least the widget size but grows with longer value text; for
			// example, widgetSize 2 with value "123" gives 3.
			int displayLength = Math.max(widgetSize, widgetValue.length());
			innerParamValues[INDEX_INNER_SIZE] = String.valueOf(widgetSize);
			innerParamValues[INDEX_INNER_WIDGETSIZE] = "";
			// no style info if not writable and fewer than 3 chars
			boolean doForceIfNotEditable = !isWritable && (widgetSize < 3);

			innerParamValues[INDEX_INNER_STYLE] = doForceIfNotEditable ? "" :
					sizeHelper.getStyleInfoAttribute(displayLength, (addSeparator ? 0.1f : 0.4f));
		}
		
		htmlWidgetEngineer.generateOutput(innerParamValues, widgetWriter);
		
	}
    
    /**
     * Order matters: the primitive code is stored first, then the ControlMinSec template reads the
     * parameter array (including that code) to build the control code, and Basic_JS then emits
     * output from the array holding both.
     */
    private void writeScriptableCode(SingleValuedAssociation primAssociation, Writer writer)
		    	throws OutputEngineeringException, Exception
	{
	            
	    /*
	     * the primitive association.
	     */ 
	
	    if (primAssociation != null)
	    {
	    	CharArrayWriter primWriter = new CharArrayWriter();
	        JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder( primWriter );
	
	        // The update id comes from appending the primitive number, and it is set only when an
	        // association exists. generateCode_lvl5 uses it afterwards to find the updater.
	        setUpdateid( primBuilder.appendPrimitiveNumber( primAssociation ) );        
	        setPrimitiveCode(primWriter.toString());
	    }
	    else
	    {
	        setPrimitiveCode("");
	    }
	
	    if (controlEngineer == null)
	    {
	    	controlEngineer = new OutputEngineer(getTemplate("ControlMinSec"), paramNames);
	    }
	    
	    // The function flag is set on the shared engine just before each use.
	    controlEngineer.setIsFunction(true);
	    String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
	    setControlCode(controlCode);
	    
	    if (jsEngineer == null)
	    {
		    jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
	    }

	    // output JS
	    jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
	
	}

	/**
	 * buildInnerWidgets runs first to fill the value, class and update id slots. The primitive
	 * code is emitted only for an uninitialized association, seeded from this.mastervalue. The
	 * master value is stored after the control code is generated, so only the TagMinSec_HTMLJS
	 * output sees it.
	 */
	private void writeConvertibleHtmlCode(SingleValuedAssociation primAssociation, Writer writer)
			throws OutputEngineeringException, Exception
	{
		buildInnerWidgets(primAssociation, "WidgetTextInput", true);
		if (!primAssociation.isInitialized())
		{
			CharArrayWriter primWriter = new CharArrayWriter();
			JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder( primWriter );
			primBuilder.appendPrimitiveNumber( primAssociation, true, "this.mastervalue" );
			setPrimitiveCode(primWriter.toString());
		}
		else
			setPrimitiveCode("");

		if (controlEngineer == null)
		{
			controlEngineer = new OutputEngineer(getTemplate("ControlMinSec"), paramNames);
		}

		controlEngineer.setIsFunction(true);
		String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
		setControlCode(controlCode);
		setMasterValue(primAssociation.getLastValue());

		if (htmljsEngineer == null)
		{
			htmljsEngineer = new OutputEngineer(getTemplate("TagMinSec_HTMLJS"), paramNames);
		}

		htmljsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
	}
	
	/**
	 * Read-only output has no primitive or control code. It only fills the widget slots and
	 * renders the TagMinSec_HTML template.
	 */
	private void writeNonEditableHtmlCode(SingleValuedAssociation primAssociation,Writer writer)
	throws Exception
    {
      buildInnerWidgets(primAssociation, "WidgetTextDisplay", false);
      
      if (htmlEngineer == null)
      {
      	htmlEngineer = new OutputEngineer(getTemplate("TagMinSec_HTML"), paramNames);
      }
      htmlEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
    
    }
	
	/**
	 * Builds the formatter from the tag attributes, registers a new updater carrying it, records
	 * the updater id, and stores the outer classes and the rendered inner widgets. It must run
	 * before the outer template, which reads those slots.
	 */
	public void buildInnerWidgets(SingleValuedAssociation association,
	                              String innerWidgetType, boolean isWritable)
			throws IOException, OutputEngineeringException
	{
		/* get the updater and setup the minsec updater */
		MinSecUpdater minsecUpdater = new MinSecUpdater();

		// build min:sec formatter
		MinSecFormatter formatter = new MinSecFormatter();
		formatter.setShowHours(BaseTagHelper.stringToBoolean(getShowhours()));
		// Hours are off unless set, while seconds are on unless set to a false value.
		formatter.setShowSecs(BaseTagHelper.stringToBooleanDefaultTrue(getShowseconds()));
		
		// A null value is displayed as "?".
		String displayIfNull = "?";
		formatter.setDisplayIfValueNull(displayIfNull);

		if (BaseTagHelper.stringToBoolean(getIsfixedwidth()))
		{
			// Fixed width defaults to 8 characters. A size that is not an integer makes
			// Integer.parseInt throw NumberFormatException.
			if (getSize() == null)
				formatter.setForceWidth(8);
			else
				formatter.setForceWidth(Integer.parseInt(getSize()));
			// The filler is a non-breaking space, so padding is not collapsed in HTML.
			formatter.setForceWidthFiller("\u00a0");
		}
		
		// Parses the factor text stored in generateCode_lvl5. A null or non-numeric value would
		// throw here.
		formatter.setScalingFactor(Double.parseDouble(getScalingfactor()));

		/* send the formatter to the updater */
		minsecUpdater.setFormatter(formatter);

		/* set the updateid of the tag */
		String updaterID = association.addUpdater(minsecUpdater);
    	// The id returned by addUpdater is what retrieveUpdater later looks up.
    	setUpdateid(updaterID);
    	
    	String categoryBase = getCategoryBase();
    	// With the default category, the editable inner category is
    	// "ControlMinSecInput-WidgetTextInput".
    	String innerWidgetCategory = (categoryBase + "-" + innerWidgetType);
    	// The outer class slot gets the base styles of the plain category, not the inner widget
    	// category.
    	setStyleClass(getBaseStyles(categoryBase));
    	
    	setValue(generateWidgetHTMLCode(innerWidgetCategory,
    	                                association.getLastValue(),
    	                                formatter,
    	                                isWritable)
	    );
	}
	
	/**
	 * Example: category "C-WidgetTextInput", user category "U", writable, not disabled gives
	 * "C-WidgetTextInput-base U-base C-WidgetTextInput-writable U-WidgetTextInput-writable ". Each
	 * class ends with a space, so the strings can be joined directly.
	 */
	private String getInnerClasses(String innerWidgetCategory, final boolean isWritable)
	{
		StringBuilder clsbuf = new StringBuilder();
		
		clsbuf.append(getBaseStyles((innerWidgetCategory)));
		
		if (isWritable)
		{
			clsbuf.append(innerWidgetCategory).append("-writable ");
			
			if (getUsercategory() != null)
			{
				clsbuf.append(getUsercategory()).append("-WidgetTextInput-writable ");
			}
		}
		
		return clsbuf.toString();
	}
	
	/**
	 * Always emits "<category>-base ", adds the user category's base class, and adds "-disabled"
	 * classes only when the disabled flag parses as true.
	 */
	private String getBaseStyles(String categoryBase)
	{
		StringBuilder clsbuf = new StringBuilder();
		clsbuf.append(categoryBase).append("-base ");
        
        if (getUsercategory() != null)
        {
            clsbuf.append(getUsercategory()).append("-base ");
        }
        
        if (BaseTagHelper. stringToBoolean(getDisabled()))
        {
            clsbuf.append(categoryBase).append("-disabled ");
            
            if (getUsercategory() != null)
            {
                clsbuf.append(getUsercategory()).append("-disabled ");
            }
        }
        return clsbuf.toString();
	}
	
	private String getCategoryBase()
	{
		// A tag with no category uses "ControlMinSecInput" as the base for every class name.
		return getCategory() == null ? "ControlMinSecInput" : getCategory();
	}
	
	protected void doRelease()
	{
		// After release, any method here that touches tagHelper throws NullPointerException until
		// it is set again.
		tagHelper = null;
	}
}
