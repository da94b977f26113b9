package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.time.LocalDate;

/**
 * Deletes the schedules at and below the node of the request's "id" (else the session's
 * location) that have run out: those whose date child "end_date" is a date before today (a date
 * with "any" parts never runs out). How many were deleted is shown.
 */
public class DeleteExpiredSchedules extends AbstractCommand
{
    public void execute()
    {
        String result;
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode node = getNodeOrLocation(session);
            int deleted = delete(node, LocalDate.now());
            session.commit();
            AuditLog.logComment(webBrowserSession.getOperator(), node, "Deleted " + deleted + " expired schedules", "");
            result = "Deleted " + deleted + " expired schedules";
        }
        catch (CJException e)
        {
            result = "Cannot delete expired schedules: " + e.getMessage();
        }
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }

    private static int delete(CoreNode node, LocalDate today) throws CJException
    {
        if (node.hasChild("end_date") && node.getChild("end_date") instanceof CoreDateNode)
        {
            CJDateContent end = ((CoreDateNode) node.getChild("end_date")).getValue();
            if (end.year > 0 && end.month > 0 && end.day > 0 && isBefore(end, today))
            {
                node.delete();
                return 1;
            }
        }
        int deleted = 0;
        for (CoreNode child : node.getChildren())
            deleted += delete(child, today);
        return deleted;
    }

    private static boolean isBefore(CJDateContent date, LocalDate today)
    {
        try
        {
            return LocalDate.of(date.year, date.month, date.day).isBefore(today);
        }
        catch (java.time.DateTimeException e)
        {
            return false;
        }
    }
}
