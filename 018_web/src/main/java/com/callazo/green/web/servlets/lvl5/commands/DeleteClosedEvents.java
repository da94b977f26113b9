/*
 * Fetches event records through a filter from the geographic root in increasing time order,
 * deletes each whose incident is closed, logs the count in the audit log and reports it in a
 * popup.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;

/**
 * Deletes the event records of the incidents that are closed (acknowledged and returned as
 * required); how many were deleted is shown.
 */
public class DeleteClosedEvents extends AbstractCommand
{
    public void execute()
    {
        EventFilter filter = new EventFilter();
        filter.setIsOnGeoRoot(true);
        filter.setDirectionTimeIncreasing(true);
        int deleted = 0;
        String result;
        try
        {
            for (CoreEventRecord record : CoreEventRecordManager.getRecords(filter, 0))
            {
                // The && keeps open incidents from reaching deleteRecord, and a record is counted
                // only when deleteRecord returns true.
                if (record.getIncidentClosed() && CoreEventRecordManager.deleteRecord(record.getRecordID()))
                    deleted++;
            }
            AuditLog.logComment(webBrowserSession.getOperator(), null, "Deleted " + deleted + " closed event records", "");
            result = "Deleted " + deleted + " closed event records";
        }
        catch (IOException e)
        {
            // An IOException from fetching or deleting skips the audit entry, and the popup shows
            // only the error, not how many were deleted before it.
            result = "Cannot delete closed events: " + e.getMessage();
        }
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }
}
