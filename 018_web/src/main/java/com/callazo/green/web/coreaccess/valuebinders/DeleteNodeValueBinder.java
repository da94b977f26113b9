/*
 * Value binder whose write deletes the association's core node, while reading always yields null.
 * A CoreDatabaseException from the delete is logged and not rethrown.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class DeleteNodeValueBinder extends ValueBinder
{
    private static final CJTrace trace = new CJTrace(DeleteNodeValueBinder.class);

    public String getValue(Association assoc) throws CoreExpressionException
    {
        return null;
    }

    /**
     * Any written value, including null, triggers the delete, and the value itself is ignored.
     */
    public void setValue(Association assoc, String value)
    {
        try
        {
            ((CoreAssociation)assoc).getNode().delete();
        }
        catch(CoreDatabaseException ex)
        {
            trace.error("Cannot delete node "+ex);
        }
    }
    /**
     * Writability is passed through unchanged.
     */
    public boolean canWrite(boolean canWriteFlag)
    {
        return canWriteFlag;
    }
}
