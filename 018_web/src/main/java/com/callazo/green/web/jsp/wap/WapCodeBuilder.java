package com.callazo.green.web.jsp.wap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.tags.TagBase;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * Renders WAP controls into the given writer from the Editable_WAP and Readonly_WAP templates.
 * Write and render failures are logged, not thrown.
 */
public class WapCodeBuilder extends ControlDataAccessHelper {
	private final static CJTrace trace = new CJTrace(WapCodeBuilder.class);
    
	
	// the possible options for controls. Creation is not necessarily done based on 
	// this property, but by creating the control it adds this to the set of controls
    public final static String USEDEFINITION = "usedefinition";
    public final static String EDITABLE = "editable";
    public final static String DEFAULT_EVALPAGE = "/_common/wap/setvalue.jsp";
    public final static String DEFAULT_FORMAT = "*m";
    public final static String DEFAULT_MAXLENGTH = "256";

    private Writer writer;

    public WapCodeBuilder(Writer writer)
    {
        this.writer = writer;
    }

    public void append(String add) {
        write(add);
	}

	protected static final int INDEX_VALUE = 0;
    protected static final int INDEX_PRIMID = 1;

    
    
	/**
	 * Returns whether the control should be Editable. The control is editable
	 * only if the primitive is writable and the "editable" attribute is "true".
	 * 
	 * @param editable
	 * @param node
	 * @return true if editable, else false
	 */
	public boolean isEditable(String editable, PrimitiveAssociation node) {
		// Both conditions are required. A null editable, or any text other than a case-insensitive
		// "true", gives false.
		return (node.isWritable() && stringToBoolean(editable));
	}

	public static boolean stringToBoolean(String str)
	{
		if((str != null) && ("true".equalsIgnoreCase(str)))
			return true;
		else
			return false;
	}
	   
    public void createStandardControl(PrimitiveAssociation assoc, WapUpdater updater, boolean isWritable, HttpServletResponse response) {

        // get the value
        String value = retrieveValue(assoc, updater);

        createStandardControl(assoc, value, updater.getId(), isWritable, response);
    }

    /**
     * Fetches, formats, then applies a fallback. A failed refresh or an expression error leaves
     * null, which still goes through the updater's formatter, and "?" replaces a null result. The
     * updater must have a formatter.
     */
    protected String retrieveValue(PrimitiveAssociation assoc, WapUpdater updater)
    {
        String value = null;
        try
        {
            value = getFreshValue(assoc);
        } catch (CoreExpressionException ex)
        {
            trace.error("Invalid format", ex);
        }
        if (trace.verbose)
            trace.info("got value of: \"" + value);

        value = updater.getFormatter().toDisplayString(value);
        if (trace.verbose)
            trace.info("formatted value to: \"" + value);

        if(value == null) value = "?";
        return value;
    }

    // parameter names used by the output templates
    private static String[] paramNames = new String[2];

    /**
     * The order here must match INDEX_VALUE and INDEX_PRIMID, because templates receive their
     * values by position.
     */
    static
    {
        paramNames[0] = "value";
        paramNames[1] = "primid";
    }
    private static OutputEngineer readonlyEngineer;
    private static OutputEngineer editableEngineer;

    //this can't be static so that it will be thread-safe for all the updaters, etc.
    String[] paramValues = new String[paramNames.length];

	/**
	 * The value is WML-escaped. The primid is the setvalue URL carrying editid, encoded through
	 * the session. The editable template is used only when both the association and the caller
	 * allow writing. Template engines are built on first use and shared by all instances.
	 */
	public void createStandardControl(PrimitiveAssociation assoc, String value, String id, boolean isWritable, HttpServletResponse response) {
        paramValues[INDEX_VALUE] = CJIO.wml(value);
        paramValues[INDEX_PRIMID] = SmallTextUserSession.encodeURL(DEFAULT_EVALPAGE + "?editid=" + id, response);
		try
		{
			if (assoc.isWritable() && isWritable)
            {
                if (editableEngineer == null)
                    editableEngineer = new OutputEngineer(TagBase.getTemplate("Editable_WAP"), paramNames);
                editableEngineer.generateOutput(paramValues, writer);
            } else
            {
                if (readonlyEngineer == null)
                    readonlyEngineer = new OutputEngineer(TagBase.getTemplate("Readonly_WAP"), paramNames);
                readonlyEngineer.generateOutput(paramValues, writer);
            }
		}
		catch (Exception oex)
		{
			// exception in generating output file.
            trace.error("Output generation failed for the Number: ", oex);
        }
		// Resetting matters because createText sets only the value slot. Without this, the
		// readonly template would receive a stale primid.
		paramValues[INDEX_VALUE] = null;
        paramValues[INDEX_PRIMID] = null;
    }

    /**
	 * Creates the control to display text data (Always Read only)
	 * 
	 * @param value
	 */
	public void createText(String value) {

        if(value == null) value = "?";
        paramValues[INDEX_VALUE] = CJIO.wml(value);

		try
		{
            if (readonlyEngineer == null)
                readonlyEngineer = new OutputEngineer(TagBase.getTemplate("Readonly_WAP"), paramNames);
			readonlyEngineer.generateOutput(paramValues, writer);
		}
		catch(Exception oex)
		{
			trace.error("Output generateion failed for Control : ", oex);
		}
		paramValues[INDEX_VALUE] = null;
	}

	/**
	 * Refreshes the node and returns its latest value.
	 * 
	 * @param assoc
	 * @return latest value from the Core, or null if the refresh failed.
	 */
	public String getFreshValue(PrimitiveAssociation assoc) throws CoreExpressionException {
		try
        {
            // If the refresh fails, this returns null instead of a possibly stale latest value.
            assoc.getNode().makeFresh(1);
        } catch (CJException e)
        {
            return null;
        }

        return assoc.getLatestValue();
	}

	/**
	 * Returns description of the data type in String format
	 * 
	 * @param nodeType
	 * @return
	 */
	public String getType(int nodeType)
	{
		return getPrimitiveType(nodeType);
	}

    private void write(String code)
    {
        try
        {
            writer.write(code);
        } catch (IOException ioex)
        {
			trace.error("Could not write to the codewriter", ioex);
        }
	}
}
