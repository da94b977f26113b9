/*
 * Parses the day count, deletes the audit records dated before that many days ago, logs how many
 * in the audit log and shows the outcome in a popup; every path ends in that popup.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;
import java.util.Date;

/**
 * Deletes the audit log's records older than the request's "days" (days back from now); how many
 * were deleted is shown.
 */
public class DeleteAuditDBEntries extends AbstractCommand
{
    public void execute()
    {
        String result;
        try
        {
            int days = Integer.parseInt(request.getParameter("days").trim());
            // The long literal keeps the product out of int range: 30 days is 2,592,000,000 ms,
            // above Integer.MAX_VALUE.
            int deleted = new AuditDB().deleteRecordsBefore(new Date(System.currentTimeMillis() - days * 86400000L));
            AuditLog.logComment(webBrowserSession.getOperator(), null, "Deleted " + deleted + " audit records older than " + days + " days", "");
            result = "Deleted " + deleted + " audit records";
        }
        catch (NumberFormatException | NullPointerException e)
        {
            // A missing "days" makes trim throw NullPointerException, which lands here along with
            // a value that is not a number.
            result = "The number of days is missing or not a number";
        }
        catch (IOException e)
        {
            result = "Cannot delete audit records: " + e.getMessage();
        }
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }
}
