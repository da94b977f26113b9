/*
 * Reads the operator list from the core data tree once, at construction, and keeps it as
 * SetDefinitionEntry choices. Each choice pairs an operator's node path with a label. The session
 * is opened and closed inside the constructor, so getChoices only returns the stored list.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OperatorHelper
{
    private final static CJTrace trace = new CJTrace(OperatorHelper.class);

    private List<SetDefinitionEntry> choices;

    public OperatorHelper()
    {
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open();
            CoreNode operatorListNode = session.getExpectedNode("/trees/config/operators/operatorlist");
            // Sized to the child count, since one entry is added per operator node, in child
            // order.
            choices = new ArrayList<SetDefinitionEntry>(operatorListNode.getChildren().size());

            Iterator operatorListIter = operatorListNode.getChildren().iterator();
            while (operatorListIter.hasNext())
            {
                CoreNode operatorNode = (CoreNode) operatorListIter.next();
                // An operator displayed as "Admin" with key 3 is labelled "Admin (3)".
                String operatorName = operatorNode.getDisplayName() + " (" + operatorNode.getAttribute(CoreNode.KEY) + ")";

                choices.add(new SetDefinitionEntry(operatorNode.getPath(), operatorName));
            }

        }
        catch (CoreDatabaseException e)
        {
            trace.error("Can't open a CoreDataSession - this is really bad", e);
            // Rethrowing as an unchecked exception means any helper that was constructed has a
            // non-null choices list.
            throw new CJRuntimeException("Can't open a CoreDataSession - this is really bad", e);

        }
        finally
        {
            // Runs on both the normal and the exception path. session is null here only if open()
            // itself threw.
            if (session != null)
            {
                session.close();
            }
        }
    }

    public List<SetDefinitionEntry> getChoices()
    {
        return choices;
    }
}
