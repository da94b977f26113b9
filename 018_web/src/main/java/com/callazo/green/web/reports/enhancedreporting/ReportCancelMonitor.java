package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.reports.enhancedreporting.formatter.Formatter;

/**
 * Hears the progress of a report's query: passes it to the formatter (which shows it on the page)
 * and cancels the query when the user's session has ended.
 */
public class ReportCancelMonitor implements IndeterminateLongOperationInteractionInterface
{
    private final CoreDataSession session;
    private final Formatter formatter;

    public ReportCancelMonitor(CoreDataSession session, Formatter formatter)
    {
        this.session = session;
        this.formatter = formatter;
    }

    public void reportProgress()
    {
        formatter.reportProgress();
    }

    public boolean hasCancelled()
    {
        return session != null && !session.isHealthy();
    }

    public void operationHasBeenCanceled()
    {
    }
}
