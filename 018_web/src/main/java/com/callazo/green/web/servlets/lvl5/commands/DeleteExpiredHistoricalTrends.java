/*
 * Searches the tree below the chosen node for trend nodes and, for each with stored metadata,
 * rewrites its samples keeping only those at or after the cutoff; the total removed goes to a
 * popup.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the samples older than the request's "days" (days back from now) of the trend logs at
 * and below the node of the request's "id" (else the session's location); how many were deleted
 * is shown.
 */
public class DeleteExpiredHistoricalTrends extends AbstractCommand
{
    public void execute()
    {
        String result;
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            // String.valueOf turns a missing "days" into "null", so parseInt throws
            // NumberFormatException rather than NullPointerException. Example: days 7 gives a
            // cutoff 604,800,000 ms before now.
            long cutoff = System.currentTimeMillis() - Integer.parseInt(String.valueOf(request.getParameter("days")).trim()) * 86400000L;
            result = "Deleted " + delete(getNodeOrLocation(session), cutoff) + " trend samples";
        }
        catch (NumberFormatException e)
        {
            result = "The number of days is missing or not a number";
        }
        catch (CJException e)
        {
            result = "Cannot delete trend samples: " + e.getMessage();
        }
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }

    private static long delete(CoreNode node, long cutoff) throws CJException
    {
        long deleted = 0;
        // Only trend nodes touch the database, but every node, trend or not, still has its
        // children searched.
        if (TrendCategory.isTrend(node.getNodeType()))
        {
            TrendDB db = com.callazo.green.core.data.CoreDatabaseServer.getTrendDB();
            MetaDataObject mdo = db.selectMetaData(node.getSession(), node.getPath(), false);
            if (mdo != null)
            {
                List<CoreTrendRecord> kept = new ArrayList<CoreTrendRecord>();
                List<CoreTrendRecord> records = db.selectRecords(mdo);
                for (CoreTrendRecord record : records)
                {
                    // A sample exactly at the cutoff is kept. Example: 100 samples with 40 older
                    // than the cutoff keeps 60 and adds 40 to the count.
                    if (record.getTimestamp().getTime() >= cutoff)
                        kept.add(record);
                }
                // When no sample is older than the cutoff, the log is neither rewritten nor
                // committed.
                if (kept.size() < records.size())
                {
                    // Samples are removed by clearing the whole log and adding the kept ones back,
                    // then committed on the trend database rather than on the session.
                    db.deleteAllRecords(mdo);
                    db.addRecords(mdo, kept);
                    db.commit();
                    deleted += records.size() - kept.size();
                }
            }
        }
        for (CoreNode child : node.getChildren())
            deleted += delete(child, cutoff);
        return deleted;
    }
}
