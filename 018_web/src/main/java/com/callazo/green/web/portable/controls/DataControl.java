package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

/**
 * Controls which connect to nodes in the system and which display information about them
 * derive from this base class.
 */
public abstract class DataControl implements Element
{
    /**
     * Shared by the helper methods below, so messages logged from them carry the DataControl
     * class.
     */
    private static final CJTrace trace = new CJTrace(DataControl.class);

    /**
     * Cached <code>Value</code> field form this control
     */
    protected String value;

    /**
     * The unique ID that this control will use with its updater.
     */
    protected String updaterId;

    /**
     * Derived class will define this behavior based on whether value can be written to.
     */
    protected boolean editable;

    protected String primname;
    /**
     * This stays null when the valuebinder attribute is absent or its creation threw; registration
     * then gets null.
     */
    protected ValueBinder valuebinder;
    protected BaseTagHelper controlHelper = new BaseTagHelper();
    protected ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();

    /**
     * Set the expression string for this primitive.
     * @param expression the string representation of the xpath expression to be used with this primitive.
     */
    public void setPrimname (String expression) { this.primname = expression; }

    /**
     * Set a flag representing whether this information should be editable.
     * @param editable if the data should be editable.
     */
    public void setEditable (boolean editable) { this.editable = editable; }

    /**
     * Subclasses call this first, so the helper is bound to the current session before any
     * registration or message lookup.
     */
    protected void execute(SmallTextUserSession user) {
        this.controlHelper.setUs(user);
    }

    /**
     * Set the attributes for this control.
     * @param attrs the attributes for this control.
     */
    public void setAttributes(Attributes attrs)
    {
        this.primname = attrs.getValue("expression");
        // Only the exact string "true" enables editing; an absent or any other value leaves the
        // control read-only.
        this.editable = "true".equals(attrs.getValue("editable"));

        String vb = attrs.getValue("valuebinder");
        if (vb != null)
        {
            try
            {
                // Any failure here is swallowed and leaves valuebinder unchanged, so the control
                // keeps working without a binder.
                valuebinder = dataAccessHelper.createValueBinder(vb);
            } catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Get the displayable string representing the information in this data control.
     * @return String the display value
     */
    public String getValue() { return this.value; }

    /**
     * Unique identifier string to indicate an updater for this control.
     * @return String the updater id
     */
    public String getUpdaterId() { return this.updaterId; }

    /**
     * Is the data this control is representing editable or not?
     * @return boolean if the data on this control can be edited or not
     */
    public boolean isEditable() { return this.editable; }

    /*
     * Helper methods shared among all subclasses....
     */

    protected PrimitiveAssociation retrieveAssociation(SmallTextUserSession user)
    {
        // Returns null when registration fails or the expression is skipped, and callers must stop
        // on null. Only a failure sets the error text (3016) and clears editable; a skip leaves
        // value untouched.
        PrimitiveAssociation assoc = null;

        try
        {
            assoc = (PrimitiveAssociation) this.controlHelper.registerPrimitive(user.getAssociator(),null, this.primname, null, valuebinder);
        }
        catch(CJPrimitiveRegistrationException ex)
        {
            //registration failed
            String path = this.primname;
            if(trace.on)
            {
                trace.error("--Error : Invalid Control ["+ this.getName() +"] : Invalid path "+path+"--");
            }
            this.reportError(3016, path, user);
        } catch (PrimitiveAssociator.SkipExpression ex)
        {
        }
        return assoc;
    }

    private String getFreshValue(PrimitiveAssociation assoc)
            throws CoreExpressionException
    {
       CoreNode node = assoc.getNode();
       try
       {
             // The node is freshened before reading. If that fails the method returns null, which
             // retrieveValue later turns into "?".
             node.makeFresh(1);
       } catch (CJException ex)
       {
           return null;
       }

       return assoc.getLatestValue();
    }

    /**
     * Helper method to retrieve the actual data value of a data point from the system.
     * Derived classes will use this method to get the data.
     * @param assoc the context for the data retrieval
     * @param updater the updater to get values
     * @return String the value of the data represented by this control
     */
    protected String retrieveValue(PrimitiveAssociation assoc, WapUpdater updater)
    {
        // An expression error is logged and leaves value null, and the formatter still receives
        // that null. The result is never null: anything still null after formatting becomes "?".
        String value=null;
          try
        {
            value = getFreshValue(assoc);
        } catch (CoreExpressionException ex)
        {
           trace.error("Invalid format",ex);
        }
        if (trace.verbose)
        {
            trace.info("got value of: \"" + value);
        }
        // Format data according to specified format
        value = updater.getFormatter().toDisplayString(value);
        if (trace.verbose)
        {
            trace.info("formatted value to: \"" + value);
        }
        // If value is still null, return "?"
        if (value == null)
        {
            value = "?";
        }
        return value;
    }

    /**
     * Set the error occurred and set a descriptive message for the user in the returned
     * SmallText document
     * @param errorNumber the descriptive message number to be displayed.
     */
    protected void reportError(int errorNumber, String path, SmallTextUserSession user)
    {
         // The helper is bound to this session so the message text comes from it. The value
         // becomes "--" + message + "--", with the control name and path filled into the message.
         this.controlHelper.setUs(user);
         // Editing stays off so the error text is never offered as an editable value.
         this.editable = false; //set as not editable when an error has occurred.
         StringBuffer sb = new StringBuffer(50);
         sb.append("--")
           .append(controlHelper.getErrorMsgText(errorNumber, new String[] {this.getName(), path}))
           .append("--");
         this.value = sb.toString();
    }

    /**
     * Data controls take no children; added elements are ignored.
     * @param child the child element
     */
    public void addElement(Element child) {}

    /**
     * Methos to check node to see if changing this primitive requires
     * a change reason property
     * @param association the current PrimitiveAssociation
     * @return <code>boolean</code> if the change reason property is required
     */
    protected boolean requiresChangeReason(PrimitiveAssociation association)
    {
        CoreNode node = association.getNode();
        boolean requiresChangeReason = node.getRequiresChangeReason();

        try
        {
            // A change reason is needed only if the node asks for one and the audit log enable
            // flag reads "true". If that lookup fails, the node's own flag is returned unchanged.
            requiresChangeReason &= "true".equals(node.evalToNode("/trees/config/system/auditlogging/auditlogfile/logenable").getValueString());
        } catch (CoreExpressionException ignore)
        {
            
        }

        return requiresChangeReason;
    }
}
