/*
 * Answers a page query in which one CCN table value (the controller) drives another (the
 * dependent), and replies with JavaScript for the browser. handleQuery picks the controller
 * parameter out of the request and writes it through the session's PrimitiveBinder.
 * getDependentChanges then reads the dependent's CCN row and builds script statements: optional
 * set-value calls for that row and for the rows it depends on, plus a set-definition update. The
 * caller's own script is appended last. Change sets are not handled.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.web.ajax.payload.JscriptResponsePayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.ccn.tables.CcnTableCell;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.CcnTableValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.jsp.controls.SetDefUpdater;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CcnDiscreteNotificationRegistrant extends CjxRegistrant
{
    private final static CJTrace trace = new CJTrace(CcnDiscreteNotificationRegistrant.class);

    public CcnDiscreteNotificationRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
    }

    public List handleQuery(XValueQueryPayload queryPayload)
    {
        List<JscriptResponsePayload> messagePayloads = new ArrayList<JscriptResponsePayload>();

        QueryParameters   queryParams       = queryPayload.getParms();

        QueryParameter    controllerParam   = extractControllerParameter(queryParams);
        PrimitiveBinder   pb                = wbs.getBinder();

        JscriptMsgList messages = new JscriptMsgList();
        
        // "dependency", "setDependentValue" and "jsreturn" are each looked up without a null check
        // on the parameter, so the request must carry all three; only their values may be null.
        String dependentPrimId = queryParams.getParameter("dependency").getValue();

        boolean setDependentValue = false;
        String parameter = queryParams.getParameter("setDependentValue").getValue();
        // Only a case-insensitive "true" turns pushing the dependent value on; any other text or a
        // null value leaves it off.
        if (parameter != null && "true".equalsIgnoreCase(parameter))
            setDependentValue = true;

        String jsReturnCode = queryParams.getParameter("jsreturn").getValue();

        // Holding the binder's lock for both the controller write and the dependent read means
        // other code locked on the same binder cannot run between them.
        synchronized(pb)
        {
            if (controllerParam != null)
            {
                setControllerValue(controllerParam, pb);
                if (!setDependentValue)
                {
                    // make the ccn table fresh so that the dependent value is read again
                    try
                    {
                        Association dependentAssoc = pb.getAssociationById(dependentPrimId);
                        CcnTableValueBinder vb = (CcnTableValueBinder)dependentAssoc.getValueBinder();
                        CcnUITable table = vb.getTableWrapper();
                        table.getTable().makeFresh();
                    }
                    catch(CcnException e)
                    {
                        // A failed refresh is only shown to the user; the dependent is still read
                        // below, possibly from the unrefreshed table.
                        pb.getCoreDataSession().getUserSession().notifyUser(3000, e.getMessage());
                    }
                }
            }


            // Runs even when no controller parameter was found, so a request holding only the
            // fixed parameters just re-reads the dependent and returns its script.
            getDependentChanges(pb, dependentPrimId, messages, setDependentValue);
        }

        // if jsreturnCode is not null, append it as the last statement in the response

        if (jsReturnCode != null)
            messages.addItem( new JscriptSimple(jsReturnCode));

        // Build and add payload
        messagePayloads.add( new JscriptResponsePayload(messages.toString()));

        return messagePayloads;
    }

    /**
     * Returns the first parameter, in the order getAllParameters gives, whose name is none of the
     * four fixed ones, or null if there is none. For example, with wbs, dependency=d1 and
     * fan_2_Prim=On, the result is fan_2_Prim: its name is the controller id and its value is the
     * new value.
     */
    private QueryParameter extractControllerParameter(QueryParameters queryParams)
    {
        QueryParameter retVal = null;

        QueryParameter[] paramArray = queryParams.getAllParameters();
        
        for(QueryParameter param: paramArray)
        {
            String name = param.getName();
            if (!(name.equals("wbs") || name.equals("dependency") || name.equals("jsreturn") || name.equals("setDependentValue")))
            {
                retVal = param;
                break;
            }
        }
        
        return retVal;
    }
    
    
    private void setControllerValue(QueryParameter controllerParam, PrimitiveBinder pb)
    {
        String controllerId = controllerParam.getName();
        String value = controllerParam.getValue();

        try
        {   // Handle problem w/ i18n
            // If the conversion throws, the error is logged and the unconverted value is still
            // written below.
            value = AbstractServletBase.getInternationalValue(value);
        }
        catch (Exception i18nex)
        {
            trace.error("Error converting text to UTF-8: " + i18nex.toString());
        }

        try
        {
            if (trace.verbose) trace.info("Setting controllerId=" + controllerId + " to value=" + value);
            pb.setValue(controllerId, value);
            if (trace.verbose) trace.info("set value for controller controllerId " + controllerId + " - " + new Date().toString());
        }
        catch (Exception ex)
        {
            trace.error("Cannot set controllerId=\"" + controllerId + "\" to value \"" + value + "\"\n" + ex);
            pb.getCoreDataSession().getUserSession().notifyUser(3000, "Cannot set value for " + controllerId + ": " + ex.getMessage());
        }
    }

    private void getDependentChanges(PrimitiveBinder pb, String dependentId, JscriptMsgList list, boolean setDependentValue)
    {
        Association dependentAssoc = pb.getAssociationById(dependentId);
        CcnTableValueBinder vb = (CcnTableValueBinder)dependentAssoc.getValueBinder();
        CcnUITable table = vb.getTableWrapper();
        CcnTableCell dependentCell = CcnTableCell.getCell(dependentAssoc, table, vb.getPropertyResource());

        CcnRow row = dependentCell.getRow();

        // Stays null if the read fails, and generateSetValueCall then sends a JavaScript null.
        String value = null;
        try
        {
            value = row.get(CcnColumn.VALUE);
        }
        catch (CcnException e)
        {
            String errorMsg = "Error in getting value for dependent with expression " + ((SingleValuedAssociation)dependentAssoc).getExpression();
            trace.error(errorMsg, e);
            table.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
        }

        // The position of the row in the table's row list becomes the index in the generated
        // primitive id; indexOf gives -1 if the row is not in that list.
        int rowIndex = table.getTable().getRows().indexOf(row);

        if (setDependentValue)
            generateSetValueCall(dependentCell, rowIndex, list, value);

        // get the set def we must update

        SetDefinitionAssociation setDefAssoc = (SetDefinitionAssociation)pb.getAssociationById(ControlDataAccessHelper.generateSetDefId((SingleValuedAssociation)dependentAssoc));

        // The set-definition update is added on every call, after any set-value call for the
        // dependent itself.
        list.addItem(new JscriptSimple(SetDefUpdater.getSetDefUpdateCode(setDefAssoc, "window")));

        // if the dependent row has dependencies and has not changed, generate set calls for all of them
        if (row.hasDependencies()
            && ! ((NoCoreNodeValueBinder) dependentAssoc.getValueBinder()).hasChanged(dependentAssoc, true)
            )
        {
            // Each dependency row gets its own set-value call. The call uses the dependent cell's
            // column name with that row's index. A read failure on one row is logged and reported,
            // and the loop goes on with the next row.
            List dependents = row.getDependencies();

            for (Object dependentObject : dependents)
            {
                int dependentRowIndex = 0;

                try
                {
                    CcnRow dependent = (CcnRow)dependentObject;

                    dependentRowIndex = table.getTable().getRows().indexOf(dependent);

                    String dependentValue = dependent.get(CcnColumn.VALUE);

                    generateSetValueCall(dependentCell, dependentRowIndex, list, dependentValue);
                }
                catch (CcnException e)
                {
                    String errorMsg = "Error in getting value for row with index " + dependentRowIndex + " who is a dependent of row with expression " + ((SingleValuedAssociation)dependentAssoc).getExpression();
                    trace.error(errorMsg, e);
                    table.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
                }
            }
        }

        if (trace.verbose) trace.info("set setdef for dependent with id " + dependentId + " - " + new Date().toString());
    }

    /**
     * Builds the client primitive id as the lower-cased column name, an underscore, the row index
     * and "_Prim". For example, column "Value" at row 4 gives "value_4_Prim".
     */
    private void generateSetValueCall(CcnTableCell dependentCell, int rowIndex, JscriptMsgList messages, String value)
    {
        StringBuffer  buff = new StringBuffer();
        buff.append(dependentCell.getColumnName().toLowerCase());
        buff.append("_");
        buff.append(rowIndex);
        buff.append("_Prim");

        messages.addItem(new JscriptSetValue(buff.toString(), value));

        if (trace.verbose) trace.info("generating set for dependent controllerId " + buff.toString() + " - " + new Date().toString());
    }

    /**
     * Always returns null; this registrant only answers queries.
     */
    public List handleChange(XValueChangesetPayload changesetPayload)
    {
        return null;
    }

    /**
     * Builds one call to window.PrimitiveBase.setPrimitiveValue with the id and the value as
     * quoted arguments. A null value is passed as the bare literal null, not as a quoted string.
     */
    private class JscriptSetValue extends JscriptSimple
    {
        public JscriptSetValue( String id, String value )
        {
            super("");
            startMethod("window.PrimitiveBase.setPrimitiveValue");
            addQuotedArg(id);
            if (value == null)
                addArg("null");
            else
                addQuotedArg(value);
            endMethod(true);
        }
    }

}
