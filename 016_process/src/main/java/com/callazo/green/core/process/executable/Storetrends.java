/*
 * Stores archived trend data for the trend logs below the current location in the database by
 * delegating to TrendHistorianAPIs, and reports failures to stderr and to the trends file log.
 * Returns 0 on success and 2 when the historian service throws.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;

import java.io.IOException;

public class Storetrends extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        CoreProcInfo userInfo = info;
        userInfo.userType = CoreProcInfo.USERTYPE_NORMAL;
        userInfo.helpType = CoreProcInfo.HELPTYPE_COMMON;

        info.description = "Stores latest trends in database";
        info.usage =
                "storetrends .............. Stores trends from module to the database for trend\r\n" +
                "                           logs under current location that have archived data.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * On failure the message goes to stderr and the cause's stack trace is appended to the TRENDS
     * file log. If that log cannot be written, the original exception, not the logging one, is
     * passed to logFault.
     */
    public int builtinMain()
    {
        try
        {
            // Log trends below the current location to the database
            TrendHistorianAPIs.logTrendsBelow(getCurrentNode());
        }
        catch (TrendHistorianServiceException e)
        {
            stderr.println(e.getMessage());
            try
            {
                final FileLogger logger = FileLogger.getLogger(FileLogger.TRENDS);
                final String stack = CJIO.traceToString(e.getCause());
                logger.print("Failed to store trends: " + e.getMessage() + FileLogger.LINE_SEPARATOR + stack + FileLogger.LINE_SEPARATOR);
            } catch (IOException e1)
            {
                CJProduct.logFault(e.getMessage(), e);
            }
            return 2;
        }
        return 0;
    }
}
