package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.CjxAssociation;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.ExpressionAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.MicroBlockContext;
import com.callazo.green.web.jsp.controls.StateStyleUpdater;
import com.callazo.green.web.jsp.wap.WapMicroBlockContext;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Per-tag state shared by control tags: nine base parameter slots addressed by the INDEX_
 * constants, block and primitive names, and the value binder. Registration work is delegated to
 * ControlDataAccessHelper.
 */
public class BaseTagHelper implements AttributeNameConstants {
	/**
	 * PageContext attribute to force tags to show "forced" additional state.
	 */
	public static final String SHOW_FORCED_STATE = "show_forced_state";

	/**
	 * PageContext attribute to force tags to show "locked" additional state.
	 */
	public static final String SHOW_LOCKED_STATE = "show_locked_state";

	/**
	 * PageContext attribute to force tags to show "alarmed" additional state.
	 */
	public static final String SHOW_ALARMED_STATE = "show_alarmed_state";

	private static final CJTrace trace = new CJTrace(BaseTagHelper.class);

	public static final int INDEX_PRIMID = 0;
	public static final int INDEX_CONTROLID = 1;
	public static final int INDEX_EDITABLE = 2;
	public static final int INDEX_DISABLED = 3;
	public static final int INDEX_TABINDEX = 4;
	public static final int INDEX_CATEGORY = 5;
	public static final int INDEX_USER_CATEGORY = 6;
	public static final int INDEX_CONTROL_INFO = 7;
	public static final int INDEX_UPDATEID = 8;
	// This should always be the highest value INDEX above
	// Basically this should point to the last base index used, so any
	// derived tags can define their first index number as LAST_BASE_INDEX + 1
	public static final int LAST_BASE_INDEX = INDEX_UPDATEID;

	/**
	 * paramNames must hold at least LAST_BASE_INDEX + 1 (9) entries or this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void initBaseParamNames(String [] paramNames){
		paramNames[INDEX_PRIMID] = "primid";
		paramNames[INDEX_CONTROLID] = "controlid";
		paramNames[INDEX_EDITABLE] = "editable";
		paramNames[INDEX_DISABLED] = "disabled";
		paramNames[INDEX_TABINDEX] = "tabindex";
		paramNames[INDEX_CATEGORY] = "category";
		paramNames[INDEX_USER_CATEGORY] = "usercategory";
		paramNames[INDEX_CONTROL_INFO] = "controlinfo";
		paramNames[INDEX_UPDATEID] = "updateid";
	}

	/**
	 * Throws CJSequenceException only when the stored count is strictly greater than the request's
	 * count. Equal counts pass. A null request count skips the check. A non-numeric request count
	 * throws NumberFormatException.
	 */
	public void verifyPageCount(Integer pageCountInWBS, String pageCountFromReq)
	{
		
		if(pageCountFromReq != null)
		{
			Integer pageCountFromReqInt = new Integer(pageCountFromReq);
			
			if (trace.verbose)
				trace.info("pageCountInWBS = " + pageCountInWBS + " pageCountFromReqInt = " + pageCountFromReqInt);
				
			if(pageCountInWBS != null && pageCountInWBS.intValue() > pageCountFromReqInt.intValue()) {
				if (trace.verbose)
					trace.info("Throwing Sequence exception");
				throw new CJSequenceException("Page is no longer current - ignore this error");
			}
		}
	}

    /**
	 * Java script developers prefer to readd data as booleans.  For example,
	 * if ( disabled ),  disabled is checked for null and for the empty string,
	 * no matter what its value.  "false" is not empty string, so will disable
	 * the control.  
	 * 
	 * We'd like to encapsulate this here and not in the JSP file.
	 * 
	 * @param value	String representing the boolean
	 * @return true if value has "true" in it, false otherwise
	 */
	public static boolean stringToBoolean(String value)
	{
		// Only "true" in any case gives true; null, "", "1" and "yes" all give false.
		if( value != null && "true".equalsIgnoreCase(value) ){
			return true;
		}
		else
			return false;
	}

	/**
	 * Java script developers prefer to read data as booleans.  For example,
	 * if ( disabled ),  disabled is checked for null and for the empty string,
	 * no matter what its value.  "false" is not empty string, so will disable
	 * the control.
	 *
	 * We'd like to encapsulate this here and not in the JSP file.
	 *
	 * This is needed when the default must be TRUE.
	 *
	 * @param value	String representing the boolean
	 * @return false if value has "false" in it, true otherwise
	 */
	public static boolean stringToBooleanDefaultTrue(String value)
	{
		// Only "false" in any case gives false; null and any other text give true.
		if( value != null && "false".equalsIgnoreCase(value) ){
			return false;
		}
		else
			return true;
	}

	public static boolean verboseCode = false;

	public static final String KEY_FORCE_SCRIPTABLE = "forcescriptable";

	public static final String KEY_MB_PLACEHOLDER = "%mb%";

	/**
	 * The region of the building that contains the primitive.
	 */
	private String blockname;
	private String mbReferenceName;

	/**
	 * The primitive.
	 */
	private String primname;

	private String valuebinder;

	private ValueBinder valuebinderObject;

	/**
	 * The user session
	 */
	private PlatformUserSession us;
	private String scriptable;

	/**
	 * One slot per INDEX_ constant, 0 to 8. Tags that use indexes above LAST_BASE_INDEX must
	 * install a larger array through setParameterValueArray first.
	 */
	private String[] parameterValues = new String[9];

	/** This should be used when synchronized JavaScript is requested */
	private boolean forceScriptable = false;

	// --- implement delegates
	private ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();

	// server-side selection helper
	private Object selectObject;


	public void setBlockname(String value) {
		this.blockname = value;
	}

	public void setPrimname(String value) {
		this.primname = value;
	}

	public void setPrimid(String value) {
		setParameter(INDEX_PRIMID, value);
	}

	public void setControlid(String value) {
		setParameter(INDEX_CONTROLID, value);
	}

	public void setEditable(String value) {
		setParameter(INDEX_EDITABLE, value);
	}

	public void setDisabled(String value) {
		setParameter(INDEX_DISABLED, value);
	}

	public void setTabindex(String value) {
		setParameter(INDEX_TABINDEX, value);
	}

	public void setCategory(String value) {
		setParameter(INDEX_CATEGORY, value);
	}

	public void setUsercategory(String value) {
		setParameter(INDEX_USER_CATEGORY, value);
	}

	public void setValuebinder(String value) {
		this.valuebinder = value;
	}

	public void setValuebinderObject(ValueBinder binder) {
		this.valuebinderObject = binder;
	}

	public void setUs(PlatformUserSession us) {
		this.us = us;
	}

	public void setScriptable(String value) {
		this.scriptable = value;
	}

	public void setControlinfo(String value) {
		setParameter(INDEX_CONTROL_INFO, value);
	}

	public void setUpdateid(String value) {
		setParameter(INDEX_UPDATEID, value);
	}

	public void setSelect(Object select){
		this.selectObject = select;
	}

	public String getBlockname() {
		return blockname;
	}

	public String getPrimname() {
		return primname;
	}

	public String getPrimid() {
		return getParameter(INDEX_PRIMID);
	}

	public String getControlid() {
		return getParameter(INDEX_CONTROLID);
	}

	public String getEditable() {
		return getParameter(INDEX_EDITABLE);
	}

	public String getDisabled() {
		return getParameter(INDEX_DISABLED);
	}

	public String getTabindex() {
		return getParameter(INDEX_TABINDEX);
	}

	public String getCategory() {
		return getParameter(INDEX_CATEGORY);
	}

	public String getUsercategory() {
		return getParameter(INDEX_USER_CATEGORY);
	}

	public String getValuebinder() {
		return valuebinder;
	}

	public ValueBinder getValuebinderObject() {
		return valuebinderObject;
	}

	public PlatformUserSession getUs() {
		return us;
	}

	public String getScriptable() {
		// A forced value overrides whatever scriptable was set to, including null.
		return forceScriptable ? "true" : scriptable;
	}

	public String getControlinfo() {
		return getParameter(INDEX_CONTROL_INFO);
	}

	public String getUpdateid() {
		return getParameter(INDEX_UPDATEID);
	}

	public String getMbReferenceName() {
		return mbReferenceName;
	}

	public Object getSelect(){
		return this.selectObject;
	}

	public void setParameterValueArray(String[] parameterVals)
	{
		this.parameterValues = parameterVals;
	}

	public String[] getParameterValueArray()
	{
		return parameterValues;
	}

	/**
	 * index must be inside the current array; there is no bounds check beyond Java's own.
	 */
	public void setParameter(int index, String value)
	{
		this.parameterValues[index] = value;
	}

	public String getParameter(int index)
	{
		return this.parameterValues[index];
	}

	/**
	 * A missing key stores null in its slot. The controlinfo and updateid slots are not touched. A
	 * non-String value throws ClassCastException.
	 */
	public void setParameters(Hashtable params) {
		setControlid((String) params.get("controlid"));
		setPrimid((String) params.get("primid"));
		setEditable((String) params.get("editable"));
		setDisabled((String) params.get("disabled"));
		setTabindex((String) params.get("tabindex"));
		setCategory((String) params.get("category"));
		setUsercategory((String) params.get("usercategory"));
		setScriptable((String) params.get("scriptable"));
	}

	/**
	 * Order matters here. The session is needed before the microblock reference name can be looked
	 * up. The block name from the microblock context is applied only if none was set. The binder
	 * is built last.
	 */
	public void initialization(PageContext pageContext ) throws JspException {
		// get the usersession from the pagecontext
		us = (PlatformUserSession) pageContext.getAttribute( "usersession" );
		// this gets the top node of the instancelocation
		// In case this is a microblock page, we also need to generate
		// a place holder for the microblock reference so we can prefix
		// microblock local paths with it (the actual reference is known only
		// when it is placed on some page - hence the placeholder)
		mbReferenceName = null;
		// Fallback for pages not reached through the servlet. The session found is stored in page
		// scope so later tags on the page reuse it.
		if ( us == null ) {
			// if null, the servlet did not run normally
			// make it possible to get it so these pages can be run on their own
			try {
				HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
				us = PlatformUserSession.findCurrentSession(req);
				us.ensureRequestCurrent(req);
			} catch (Exception ex) {
				// A stale-page error is rethrown as is, so callers can tell it apart from other
				// session failures.
				if (ex instanceof CJSequenceException) { // This is an expected problem, pass it on up
					throw (CJSequenceException)ex;
				} else {
					throw new JspException( "Could not get the user session that contains the " +
											"primitivebinder" + ex.getMessage(), ex);
				}
			}
			pageContext.setAttribute("usersession", us);
		}	
		// this gets the top node of the instancelocation
		CoreDataSession cs = null;
	    try {
		// This borrows the associator's data session when there is one, and otherwise opens its
		// own.
		cs = us.hasAssociator() ? us.getAssociator().getCoreDataSession() : CoreDataSession.open(us);
		mbReferenceName = us.getLocationObject().getInstanceLocationNode(cs).getReferenceName();
	    } catch (CoreDatabaseException e) {
	        String msg = "cannot open core data session";
	        trace.error( msg, e );
	        // On a database error, mbReferenceName stays null and the error is rethrown as
	        // CoreIntegrityException.
	        throw new CoreIntegrityException( msg, e );
    	} catch (InvalidLocationException e) {
    	    // we must not throw. We are not running in the context of a microblock
    		trace.error( "bad location", e );
	    } finally {
	    	// Only a session opened here is closed; the associator's session is left to its owner.
	    	if (cs != null && !us.hasAssociator()) cs.close();
	    }

	    // see if need to force synchronized JavaScript
	    if( pageContext.getAttribute(KEY_FORCE_SCRIPTABLE, PageContext.REQUEST_SCOPE) != null ){
	        Object obj = pageContext.getAttribute(KEY_FORCE_SCRIPTABLE, PageContext.REQUEST_SCOPE);
	        // The attribute must be a Boolean, or a ClassCastException follows. A stored false
	        // turns forcing off again.
	        forceScriptable = ((Boolean) obj).booleanValue();
	    }

		// get the blockName of the microblock the tags are reprensting, if any.
		Object cjMBPropertyPage = pageContext.getAttribute(
		            "cjMBPropertyPage",	PageContext.REQUEST_SCOPE );

		String cjMicroBlockName = null;
		if (cjMBPropertyPage != null) {
		    if (cjMBPropertyPage instanceof MicroBlockContext) {
		        cjMicroBlockName = ((MicroBlockContext) cjMBPropertyPage).getMicroBlockName();
		    } else if (cjMBPropertyPage instanceof WapMicroBlockContext) {
		        cjMicroBlockName = ((WapMicroBlockContext) cjMBPropertyPage).getMicroBlockName();
		    }
		}
		// don't use blank string from mb context
		// (it throws off code that is checking for null)

		if ((cjMicroBlockName != null) && (cjMicroBlockName.length() == 0)) cjMicroBlockName = null;

		// if it hasn't been set and there is a mircoblock context from the page
		// use it
		if ( blockname == null && cjMicroBlockName != null ) {
			// if they didn't set a blockname and we have one from the WBS, use it
			blockname = cjMicroBlockName;
		}

		// An empty name is treated like no name. Any binder object set earlier is then kept.
		if ( (valuebinder != null) && (!valuebinder.equals("")) ){

            try {
                valuebinderObject = createValueBinder( valuebinder );
            }
            catch ( Exception e ) {
                // The name is cleared before throwing, so a later call on this instance skips
                // binder creation. The message still reports the bad name.
                String badBinder = valuebinder;
                valuebinder = null;
                throw new JspException( "Error loading valuebinder named: " +
                                        badBinder + "  " + e.toString() );
            }
        }
	}

	/**
	 * Clears only these four fields. The session, scriptable, parameter slots and mbReferenceName
	 * survive; reset() clears more.
	 */
	public void release() {
		// release values that need to change for each request
		blockname = null;
		primname = null;
		valuebinder = null;
		valuebinderObject = null;
	}

	/**
	 * Registers a new primitive.
	 *
	 * <p>Delegates to the data access helper.</p>
	 *
	 * @param primBinder			The primitive binder to register with.
	 * @param blockName				The name of the block containing the primitive in the database.
	 * @param primitiveName			The name of the primitive in the database.
	 * @param primitiveId			The ID of the database primitive.
	 * @return						The primitive registration.
	 * @throws CJPrimitiveRegistrationException
	 *								If the registration fails.
	 */
	public Association registerNewPrimitive(PrimitiveAssociator primBinder, String blockName, String primitiveName,
											String primitiveId, ValueBinder binder)
		throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
		return registerNewPrimitive(primBinder, blockName, primitiveName, primitiveId, binder, false);
	}

	public Association registerNewPrimitive(PrimitiveAssociator primBinder, String blockName, String primitiveName,
											String primitiveId, ValueBinder binder, boolean forceUniqueId)
		throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
		return dataAccessHelper.registerNewPrimitive(primBinder, blockName, primitiveName, primitiveId, binder, forceUniqueId);
	}
	/**
	 * Registers a primitive.
	 *
	 * @param blockName				The name of the block containing the primitive in the database.
	 * @param primitiveName			The name of the primitive in the database.
	 * @param primitiveId			The ID of the database primitive.
	 * @return						The primitive registration.
	 * @throws CJPrimitiveRegistrationException
	 *								If the registration fails.
	 */
	public SingleValuedAssociation registerPrimitive(PrimitiveAssociator primBinder, String blockName,
													 String primitiveName, String primitiveId, ValueBinder binder)
		throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
		return registerPrimitive(primBinder, blockName, primitiveName, primitiveId, binder, false);
	}

	public SingleValuedAssociation registerPrimitive(PrimitiveAssociator primBinder, String blockName,
													 String primitiveName, String primitiveId, ValueBinder binder,
													 boolean forceUniqueId)
		throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
		// A null primitive name registers with the empty reference name.
		SingleValuedAssociation mPrimitiveRegistration = null;
		String mPrimitiveRefName = "";
		if (primitiveName != null) {
			if (blockName != null) {
				// Don't normalize if the given path is absolute.
				if (primitiveName.indexOf('/') == 0) {
					mPrimitiveRefName = primitiveName;
				}
				else {
					mPrimitiveRefName = blockName + "/" + primitiveName;
				}
			}
			else
				mPrimitiveRefName = primitiveName;

			// The placeholder is replaced only when a microblock reference name was found during
			// initialization.
			if (mbReferenceName != null)
			    mPrimitiveRefName = replacePlaceholder(mPrimitiveRefName);
		}
		mPrimitiveRegistration = dataAccessHelper.registerHelper(primBinder, mPrimitiveRefName, primitiveId, binder, forceUniqueId);
		return mPrimitiveRegistration;
	}

	/**
	 * Replaces every occurrence of the microblock placeholder with the microblock reference name.
	 */
	public String replacePlaceholder(String input) {
		String retVal = input;
		// Each pass replaces the first occurrence. For example, "%mb%/x/%mb%" with reference name
		// "ahu" gives "ahu/x/ahu".
		while (retVal.indexOf(KEY_MB_PLACEHOLDER) >= 0) {
			retVal = retVal.substring(0, retVal.indexOf(KEY_MB_PLACEHOLDER)) + mbReferenceName
					+ retVal.substring(retVal.indexOf(KEY_MB_PLACEHOLDER) + KEY_MB_PLACEHOLDER.length());
		}
		return retVal;
	}

	/**
	 * Register intent to use a CJX expression related to the location
	 * of the primary microblock reference of the current context.
	 * The returned CjxAssociation can be used to obtain the ID of the
	 * primitive on which to register additional primitive associations
	 * that have to do with the CJX.
	 * @param primBinder
	 * @param primitiveId
	 * @param binder
	 * @return assoc
	 * @throws CJPrimitiveRegistrationException
	 */
	public CjxAssociation registerCjxAssociation(PrimitiveAssociator primBinder, String primitiveId, ValueBinder binder)
		throws CJPrimitiveRegistrationException {
		return dataAccessHelper.registerCjxAssociation(primBinder, primitiveId, binder);
	}

	public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder, String expression, SetDefinitionValueBinder valueBinder, String setDefId)
		throws CJPrimitiveRegistrationException {
		return dataAccessHelper.registerSetDefinition(primBinder, expression, valueBinder, setDefId);
	}

	public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder, SingleValuedAssociation originalPrimReg, SetDefinitionValueBinder valueBinder, String setdefid)
		throws CJPrimitiveRegistrationException {
		return dataAccessHelper.registerSetDefinition(primBinder, originalPrimReg, valueBinder, setdefid);
	}

	/**
	 * Clears the per-use state but keeps the controlinfo slot. The array is replaced with a new
	 * one of the same length, so an enlarged array keeps its size. mbReferenceName,
	 * forceScriptable and the select object are kept.
	 */
	public void reset() {
		us = null;
		blockname = null;
		primname = null;
		valuebinder = null;
		valuebinderObject = null;
		scriptable = null;
		if (parameterValues == null) {
			return;
		}
		String controlType = null;
		if (parameterValues[INDEX_CONTROL_INFO] != null) {
			controlType = parameterValues[INDEX_CONTROL_INFO];
		}
		parameterValues = new String[parameterValues.length];
		if (controlType != null) {
			parameterValues[INDEX_CONTROL_INFO] = controlType;
		}
	}

	/**
	 * Convenience method for creating ValueBinders.
	 *
	 * <p>Create a ValueBinder object from its canonical string representation of comma-separated
	 * components.</p>
	 *
	 * @param commaSeperatedString	A comma-separated string containing the ValueBinder's canonical representation.
	 * @return						The ValueBinder.
	 * @throws ClassNotFoundException  If the ValueBinder's class could not be loaded.
	 * @throws InstantiationException  If the ValueBinder's class could not be instantiated.
	 * @throws IllegalAccessException  If the ValueBinder's class can only be instantiated via a reflection-invoked
	 *								   method.
	 * @throws NoSuchMethodException   If the ValueBinder's class does not have the needed method.
	 * @throws InvocationTargetException
	 *								   If the reflection-invoked method throws an exception.
	 * @throws ClassCastException	   If the class is found but it does not implement the ValueBinder interface.
	 */
	public ValueBinder createValueBinder(String commaSeperatedString)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException,
		NoSuchMethodException, InvocationTargetException, ClassCastException
	{
		return dataAccessHelper.createValueBinder(commaSeperatedString);
	}

	/**
	 * Convenience method for creating SetDefinitionValueBinders.
	 *
	 * <p>Create a SetDefinitionValueBinder object from its canonical string representation.</p>
	 *
	 * @param commaSeperatedString	A comma-separated string containing the ValueBinder's canonical representation.
	 * @return						The SetDefinitionValueBinder.
	 * @throws ClassNotFoundException  If the ValueBinder's class could not be loaded.
	 * @throws InstantiationException  If the ValueBinder's class could not be instantiated.
	 * @throws IllegalAccessException  If the ValueBinder's class can only be instantiated via a reflection-invoked
	 *								   method.
	 * @throws NoSuchMethodException   If the ValueBinder's class does not have the needed method.
	 * @throws InvocationTargetException
	 *								   If the reflection-invoked method throws an exception.
	 * @throws ClassCastException	   If the class is found but it does not implement the ValueBinder interface.
	 */
	public SetDefinitionValueBinder createSetDefinitionValueBinder(String commaSeperatedString)
	throws ClassNotFoundException, InstantiationException, IllegalAccessException,
									NoSuchMethodException, InvocationTargetException, ClassCastException
	{
		return dataAccessHelper.createSetDefinitionValueBinder(commaSeperatedString);
	}

	public String getErrorMsgText(int errorNum, String[] parameters)
	{
		// Requires a session, set by initialization or setUs, or this throws NullPointerException.
		ErrorManager em = getUs().getErrorManager();
		return ErrorNumber.numberToText(errorNum, em.getUserLanguageResource(), false, parameters);
	}
	
	/**
	 * This sets up the tag for handling the java script stuff
	 * @param primBinder
	 * @param allowedPrimTypes
	 * @param builder
	 * @return the association of the primitive, or null if none was registered
	 */
	public SingleValuedAssociation setupSingleValuedAssociation( PrimitiveBinder primBinder,
	                                                             Set allowedPrimTypes,
	                                                             JavaScriptCodeBuilder builder)
	throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
		// There are three paths. With a primitive id and no primitive name, nothing is registered
		// and null is returned. A path with expressions gets a generated id. Otherwise the
		// primitive is registered directly and its type is checked.
		SingleValuedAssociation primAssociation = null;

		// should always be at least one of these
		if( getControlid() != null || getPrimid() != null ){
			setScriptable("true");
		}

		// if they didn't specify a primitive name, nothing should be displayed
		if( primname == null && getPrimid() != null ) {
			setScriptable("true");
		}
		// if we find an expression in the primitive path, must generate dynamic id
		else if( ExpressionParser.doesPathContainExpressions( primname ) &&
					!( getValuebinderObject() instanceof NoCoreNodeValueBinder ) ) {
			// start script
			builder.beginScript();
			// endScript runs in finally, so the script block opened above is closed even when
			// appending the expression throws.
			try {
			    // builds the expression and returns a unique id for use
			    // rest of page upon success, blows up otherwise.
				primAssociation = builder.appendPrimitiveExpression( primBinder, blockname, primname, getPrimid() );
				// The id is replaced by the association's id, so later output refers to the
				// generated one.
				setPrimid( primAssociation.getId() );
				setScriptable("true");
			}
			finally {
				// end script
				builder.endScript();
			}
		}
		else {
			primAssociation = registerPrimitive(primBinder, blockname, primname, getPrimid(), getValuebinderObject());
			String type = builder.getPrimitiveType(primAssociation.getValueType());
			// An empty allowed set accepts any type. Otherwise a mismatch throws error 3008 with
			// block, primitive and control info as parameters.
			if (!allowedPrimTypes.isEmpty() && !allowedPrimTypes.contains(type))  {
				throw new CJPrimitiveRegistrationException(
												3008, 
												new String[]{blockname,  primname, getControlinfo()});
			}
			// if the path didn't have any expressions, just set the id
			setPrimid( primAssociation.getId() );
		}
		return primAssociation;
	}

	/**
	 * Does nothing when context is null. Each style applies only when its request attribute is the
	 * exact, case-sensitive String "true". The faded style is added while the session's time
	 * machine is started.
	 */
	public void attachVariableState(PageContext context, SingleValuedAssociation primAssociation, PrimitiveBinder primBinder, Writer writer){
		if (context != null) {
			boolean useLockedStyle = "true".equals((String) context.getAttribute(SHOW_LOCKED_STATE, PageContext.REQUEST_SCOPE));
			if (useLockedStyle) {
				StateStyleUpdater lockedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.locked);
				lockedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
				registerVariableState(lockedUpdater, primBinder);
			}

			boolean useForceStyle = "true".equals((String) context.getAttribute(SHOW_FORCED_STATE, PageContext.REQUEST_SCOPE));
			if (useForceStyle) {
				StateStyleUpdater forcedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.forced);
				forcedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
				registerVariableState(forcedUpdater, primBinder);
			}

			boolean useAlarmStyle = "true".equals((String) context.getAttribute(SHOW_ALARMED_STATE, PageContext.REQUEST_SCOPE));
			if (useAlarmStyle) {
				StateStyleUpdater alarmedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.alarmed);
				alarmedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
				registerVariableState(alarmedUpdater, primBinder);
			}

			if(us != null) {
				if(us.isTimeMachineStarted()) {
					StateStyleUpdater fadedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.faded);
					fadedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
					registerVariableState(fadedUpdater, primBinder);
				}
			}
		}
	}
	
	private void registerVariableState(StateStyleUpdater updater, PrimitiveBinder primBinder){
		// An updater without state registers nothing.
		if (updater.hasState()) {
			String expressionStr = updater.createExpressionString();
			try {
				ExpressionAssociation association = (ExpressionAssociation)dataAccessHelper.registerExpressionPrimitive(primBinder, null, expressionStr, null);
				association.addUpdater(updater);
				// The updater is also attached to each dependent association. Ids with no
				// association in the binder are skipped.
				for (String assocId : association.getDependants()) {
					Association assoc = primBinder.getAssociationById(assocId);
					if (assoc != null)
						assoc.addUpdater(updater);
				}
				// A synchronized value change is queued only when the state is currently true.
				if (updater.getState())
				    primBinder.makeSynchronizedAddOrChangeValueChange(association);
			} catch (CJPrimitiveRegistrationException e) {
				// Registration failures are logged, not thrown, so the control still renders
				// without the state style.
				trace.error("Could not create state updater expression using \"" + expressionStr + "\"", e);
			} catch (PrimitiveAssociator.SkipExpression skipExpression){
			    // ignore
			}
		}
	}

}
