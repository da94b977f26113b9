/*
 * Implements a builtin that prints controller counts, trend counts and, for some families,
 * import/export time estimates, all from a single SystemStats snapshot. It runs only when the
 * product family key is IV, PV or CV. Each printed row joins a label formatted to MESSAGE_WIDTH
 * and a value formatted to VALUE_WIDTH with CJIO.formatToLength, so the values line up in one
 * column. The three show methods only format and print fields of the StatsBean they are given.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.SystemStats;

import java.text.DecimalFormat;

public class Systemstats extends CoreBuiltinBase
{
    public static final CoreProcInfo info;

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * These widths are shared by every row in every section; changing one shifts all columns
     * together.
     */
    private final int MESSAGE_WIDTH = 50;
    private final int VALUE_WIDTH = 15;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "\n\nDisplays:\n"
                          +"   - Device counts that are counted against device limit\n"
                          +"   - Trend source and entry count\n"
                          +"   - Estimates of how long it would take to import and export a full system clipping.\n";
        // The usage text comes from getHelp, and it also names the 'ss' shortcut.
        info.usage = getHelp();
    }

    private static String getHelp()
	{
		return "systemstats ............ Displays device limit, device count, trend source and entry count, and import/export time estimates\r\n" +
			   "                         Shortcut is 'ss'\r\n";
	}

    public int builtinMain()
    {

        //only for the IV, PV and CV product families
        String familyKey = CJProduct.getFamilyKey();
        // Any family key other than these three ends the command with return 2 before any
        // statistics are gathered.
        if(!familyKey.equals("IV") && !familyKey.equals("PV") && !familyKey.equals("CV"))
        {
            stdout.println("Error: command available for IV product family only.");
            return 2;
        }

        try
        {
            // getStats is called once, so all sections print values from the same snapshot.
            SystemStats ss = new SystemStats();
            SystemStats.StatsBean b = ss.getStats();

            showControllerResults(b);
            showTrendResults(b);

            //don't show time estimates for the IV family
            if(!familyKey.equals("IV"))
                showTimeEstimates(b);

        }
        catch(CJException e)
        {
            stdout.println(e.getMessage());
            // The message goes to the command's stdout, while the no-argument printStackTrace
            // writes the trace to the JVM's standard error.
            e.printStackTrace();
            return 2;
        }

        return 0;
    }

    private void showControllerResults(SystemStats.StatsBean b)
    {
        //get the goodies
        stdout.println();
        String  cAllowed = CJIO.formatToLength("Number of controllers allowed:", MESSAGE_WIDTH, true);
                String limit = b.limit == -1 ? "UNLIMITED": Integer.toString(b.limit);
                String cAllowedValue = CJIO.formatToLength(limit, VALUE_WIDTH, true);

        // The label embeds the current family key, for example "Number of PV BACnet controllers in
        // system:".
        String cBacnetCount = CJIO.formatToLength("Number of " + CJProduct.getFamilyKey() + " BACnet controllers in system:", MESSAGE_WIDTH, true);
                String cBacnetCountValue = CJIO.formatToLength(Integer.toString(b.bacnetDeviceCount), VALUE_WIDTH, true);

        String cCarrierCount = CJIO.formatToLength("Number of Carrier CCN controllers in system:", MESSAGE_WIDTH, true);
                String cCarrierCountValue = CJIO.formatToLength(Integer.toString(b.ccnDeviceCount), VALUE_WIDTH, true);

        String cTotal = CJIO.formatToLength("Total controllers currently in the system:", MESSAGE_WIDTH, true);
                String cTotalValue = CJIO.formatToLength(Integer.toString(b.totalDeviceCount), VALUE_WIDTH, true);

        String canAddThisManyDevices = b.limit == -1 ? "UNLIMITED": Integer.toString(b.canAddThisManyDevices);
        String cCanAdd = CJIO.formatToLength("Number of controllers that can be added:", MESSAGE_WIDTH, true);
                String cCanAddValue = CJIO.formatToLength(canAddThisManyDevices, VALUE_WIDTH, true);

        //display
        stdout.println();
        stdout.println("--- Controllers -----");

        stdout.println(cAllowed + cAllowedValue);
        stdout.println(cBacnetCount + cBacnetCountValue);
        stdout.println(cCarrierCount + cCarrierCountValue);
        stdout.println(cTotal + cTotalValue);
        stdout.println(cCanAdd + cCanAddValue);
        stdout.println();
    }

    private void showTrendResults(SystemStats.StatsBean b)
    {
        //get the goodies
        //use a formatter for adding commas in large counts (for readability)
        DecimalFormat formatter = new DecimalFormat("#,###");

        String cSourceCount = CJIO.formatToLength("Number of trend sources in database:", MESSAGE_WIDTH, true);
                String cSourceCountValue = CJIO.formatToLength(formatter.format(b.trendSourceCount), VALUE_WIDTH, true);

        String cSampleCount = CJIO.formatToLength("Number of trend samples in database:", MESSAGE_WIDTH, true);
                String cSampleCountValue = CJIO.formatToLength(formatter.format(b.trendSampleCount), VALUE_WIDTH, true);


        //display
        stdout.println();
        stdout.println("--- Trends ----------");

        stdout.println(cSourceCount + cSourceCountValue);
        stdout.println(cSampleCount + cSampleCountValue);
        stdout.println();
    }

    private void showTimeEstimates(SystemStats.StatsBean  b) throws CJException
    {
        //get goodies
        String exportValue = Integer.toString(b.exportTimeEstimate) + (b.exportTimeEstimate == 1 ? " minute" : " minutes");
        String importValue = Integer.toString(b.importTimeEstimate) + (b.importTimeEstimate == 1 ? " minute" : " minutes");

        String cExport = CJIO.formatToLength("Estimated time to export this system to clipping:", MESSAGE_WIDTH, true);
                String cExportValue = CJIO.formatToLength(exportValue, VALUE_WIDTH, true);

        String cImport = CJIO.formatToLength("Estimated time to import this system clipping:", MESSAGE_WIDTH, true);
                String cImportValue = CJIO.formatToLength(importValue, VALUE_WIDTH, true);

        //display
        stdout.println();
        stdout.println("--- Import/Export ---");
        stdout.println(cExport + cExportValue);
        stdout.println(cImport + cImportValue);
        stdout.println();
    }



}
