/*
 * Implements the ccnscan command, which walks the node tree below the current node, collects
 * device nodes and reads CCN tables from each one. The first argument picks the mode, and any
 * other argument does nothing and returns 0. In setpoints mode, the first table under each device
 * driver's tabletype_5 child is read and its rows are printed as description = value pairs. In
 * rangecheck mode, every table node under each device is gathered, sorted by path name and checked
 * row by row against the row's low and high limits; a device with any failing table gets its alarm
 * table printed. CCN reads are retried with a pause between attempts, and the rangecheck helpers
 * add each retry to the shared totalRetries counter, which doRangeCheck resets and reports. All
 * output goes through println.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.ccn.CcnTable;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Ccnscan extends CoreBuiltinBase
{
    /**
     * Caps the attempts for every CCN read in this class; the retry loops allow at most 5 tries,
     * each failure followed by a RETRY_SLEEP_TIME pause in milliseconds.
     */
    private static final int MAX_RETRIES = 5;
    private static final int RETRY_SLEEP_TIME = 500;

    public static final CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "CCN table scanning utility.  Either checks the " +
                "values of the setpoint table or checks that all values are " +
                "inside their allowed range.  Note that this output is also " +
                "written to the log file.";
        info.usage = "ccnscan [setpoints | rangecheck]";
    }

    /**
     * Only the first argument is examined, and an unrecognised or missing mode prints nothing and
     * still returns 0.
     */
    public int builtinMain()
    {
        if(nextStringArgIs("setpoints"))
        {
            return doCheckSetpoints();
        }
        else if(nextStringArgIs("rangecheck"))
        {
            return doRangeCheck();
        }
        return 0;
    }

    private int doCheckSetpoints()
    {
        println("Beginning sepoint check at " + new Date().toString());

        CoreNode currNode = getCurrentNode();
        List<CoreNode> devices = findCarrierDevices(currNode);

        for (CoreNode device : devices)
        {
            int errorCount = 0;

            // Each device gets its own errorCount, so a device that keeps failing uses up its own
            // retries and cannot stop the scan of later devices.
            while (errorCount < MAX_RETRIES)
            {
                try
                {
                    CoreNode tableNode = getFirstCCNTable(device, "tabletype_5");
                    printTable(tableNode, device.getDisplayName());
                }
                catch(CoreNotFoundException e)
                {
                    // A missing table node is not retried: after this message control falls
                    // through to the break below and the scan moves on to the next device.
                    println("********************* Skipping " + device.getDisplayName() + " " + "CoreNotFound error");
                }
                catch(CcnException e)
                {
                    errorCount++;

                    try
                    {
                        Thread.sleep(RETRY_SLEEP_TIME);
                    }
                    catch(InterruptedException ie)
                    {
                        // don't care
                    }
                    // Only a CcnException loops back for another attempt; after the fifth failure
                    // errorCount is 5, the loop ends and the skip message below is printed.
                    continue;
                }
                // Reached after a successful print or after a CoreNotFoundException, so both of
                // those paths end the retry loop for this device.
                break;
            }

            if (errorCount >= MAX_RETRIES)
            {
                println("********************* " + MAX_RETRIES + " CCN comm errors reading " + device.getDisplayName() + " -- skipping");
            }
        }

        println("Ending sepoint check at " + new Date().toString());
        return 0;
    }

    /**
     * Shared by getTableColumn, getLowLimit, getHighLimit, printAlarmTable and checkTableRanges,
     * which each add one per failed attempt; it is only reset in doRangeCheck.
     */
    private int totalRetries = 0;

    private int doRangeCheck()
    {
        // The reset happens before any device is scanned, so the total printed at the end covers
        // only this run.
        totalRetries = 0;

        CoreNode currNode = getCurrentNode();
        List<CoreNode> devices = findCarrierDevices(currNode);

        println("Beginning range check at " + new Date().toString());

        for (CoreNode device : devices)
        {
            boolean deviceIsOK = true;
            List<CoreNode> tables = findCCNTables(device);

            sortCCNTables(tables);

            println("Checking device:" + device.getDisplayName());
            for (CoreNode table : tables)
            {
                // The non-short-circuit &= still calls checkTableRanges for every table after a
                // failure, so all out-of-range rows of the device are printed before its alarm
                // table.
                deviceIsOK &= checkTableRanges(table);
            }
            if (!deviceIsOK)
                printAlarmTable(device);
        }

        println("Total number of communications retries:" + totalRetries);
        println("Ending range check at " + new Date().toString());

        return 0;
    }

    /**
     * The table is looked up under the device's driver node, not under the device itself, and the
     * first child of the named table-type node is taken.
     */
    private CoreNode getFirstCCNTable(CoreNode crDevice, String tableTypeName)
            throws CoreNotFoundException
    {
        CoreNode driverNode = crDevice.findMyDriver();

        return driverNode.getChild(tableTypeName).getChildren().get(0);
    }

    /**
     * Orders table nodes by the path built in getLongTableName, compared by a single static
     * StringWithNumbersComparator set to Locale.ENGLISH that all instances share.
     */
    private static class tableNameComparator implements Comparator
    {
    	private static StringWithNumbersComparator comparator = new StringWithNumbersComparator(Locale.ENGLISH);//needs a string comparator

        public int compare(Object o1, Object o2)
        {
            CoreNode node1 = (CoreNode) o1;
            CoreNode node2 = (CoreNode) o2;
            String string1 = getLongTableName(node1);
            String string2 = getLongTableName(node2);

            return comparator.compare(string1, string2);
        }
    }

    private void sortCCNTables(List<CoreNode> tableList)
    {
        Comparator comparator = new tableNameComparator();

        Collections.sort(tableList, comparator);
    }

    /**
     * Recursive search: a node of type 602 is replaced by its driver node and the search continues
     * there, a node of type 604 is collected without looking at its children, and any other node
     * has its children searched in turn.
     */
    private List<CoreNode> findCCNTables(CoreNode startNode)
    {
        ArrayList<CoreNode> result = new ArrayList<CoreNode>();

        if (startNode.getNodeType() == 602)
        {
            try
            {
                CoreNode driverNode = startNode.findMyDriver();
                result.addAll(findCCNTables(driverNode));
            }
            catch(CoreNotFoundException ignored)
            {
                // If the driver lookup fails, the message is printed and the device contributes no
                // tables, so its range check passes trivially.
                println("Can't find driver for " + startNode.getDisplayPath());
            }
            return result;
        }
        else if (startNode.getNodeType() == 604)
        {
            // Table nodes end the recursion, so nothing below a collected node is searched
            // further.
            result.add(startNode);
        }
        else
        {
            List<CoreNode> children = startNode.getChildren();
            for (CoreNode child : children)
            {
                List<CoreNode> nextTable = findCCNTables(child);
                result.addAll(nextTable);
            }
        }
        return result;
    }

    /**
     * Collects device nodes to scan: a node of type 207 contributes its control device only when
     * that device is of type 602, a node inside equipment contributes its equipment node, and
     * other nodes are searched recursively; lookup failures just contribute nothing.
     */
    private List<CoreNode> findCarrierDevices(CoreNode startNode)
    {
        ArrayList<CoreNode> result = new ArrayList<CoreNode>();

        if (startNode.getNodeType() == 207)
        {
            try
            {
                CoreNode carrierDev = startNode.findMyControlDevice();
                if (carrierDev.getNodeType() == 602)
                {
                    result.add(carrierDev);
                }
            }
            catch(CoreNotFoundException ignored)
            {
                // do nothing
            }
        }
        else if (startNode.isInEquipment())
        {
            // nodes inside equipment are represented by the equipment node itself
            try
            {
                result.add(startNode.findMyEquipment());
            }
            catch(CoreNotFoundException ignored)
            {
                // do nothing
            }
        }
        else
        {
            // Sorted children keep the device order, and so the order of the printed output,
            // stable from run to run.
            List<CoreNode> children = startNode.getSortedChildren();
            for (CoreNode child : children)
            {
                List<CoreNode> nextDevices = findCarrierDevices(child);
                result.addAll(nextDevices);
            }
        }
        return result;
    }

    /**
     * Alarm tables are skipped entirely, without even printing the name, so setpoints output only
     * ever shows non-alarm tables.
     */
    private void printTable(CoreNode tableNode, String name)
            throws CcnException
    {
        CcnTable table = CcnTable.getTable(tableNode);

        if (!table.isAlarmTable())
        {
            println(name);

            List<CcnRow> rows = table.getRows();
            for (CcnRow row : rows)
            {
                String description = row.get(CcnColumn.DESCRIPTION);
                String value = row.get(CcnColumn.VALUE);

                println("    " + description + " = " + value);
            }
        }
    }

    /**
     * Sleep for a given number of milliseconds, don't throw an exception.
     *
     * @param millis The number of millis to sleep.
     */
    private void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException ignored)
        {
            // don't really care
        }
    }

    /**
     * Returns null when all five attempts throw; callers treat null as "no value" and skip the row
     * or column.
     */
    private String getTableColumn(CcnRow row, CcnColumn column)
    {
        String result = null;

        int retries = MAX_RETRIES;

        // The post-decrement test runs the body while retries goes 5,4,3,2,1, which gives exactly
        // five attempts before the loop ends.
        while (retries-->0)
        {
            try
            {
                result = row.get(column);
            }
            catch(CcnException ignored)
            {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }

        return result;
    }

    /**
     * Same five-attempt retry as getTableColumn, applied to the row's low limit; returns null
     * after five failures.
     */
    private String getLowLimit(CcnRow row)
    {
        String result = null;

        int retries = MAX_RETRIES;

        while (retries-->0)
        {
            try
            {
                result = row.getLowLimit();
            }
            catch(CcnException ignored)
            {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }

        return result;
    }

    /**
     * Same five-attempt retry for the row's high limit.
     */
    private String getHighLimit(CcnRow row)
    {
        String result = null;

        int retries = MAX_RETRIES;

        while (retries-->0)
        {
            try
            {
                result = row.getHighLimit();
            }
            catch(CcnException ignored)
            {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }

        return result;
    }

    private void printAlarmTable(CoreNode deviceNode)
    {
        CoreNode tableNode = null;
        CcnTable table = null;

        int retries = MAX_RETRIES;

        try
        {
            // Unlike getFirstCCNTable, the alarm table is looked up directly under the device
            // node, not under its driver.
            tableNode = deviceNode.getChild("tabletype_7").getChildren().get(0);
        }
        catch(CoreNotFoundException ignored)
        {
            println("No alarm table found");
            return;
        }

        println("Alarms:");

        // Only reading the table structure is retried here; individual column reads are retried
        // separately in getConcatenatedColumns.
        while (retries-->0)
        {
            try
            {
                table = CcnTable.getTable(tableNode);
            }
            catch(CcnException ignored)
            {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }

        // When all five reads fail, only the "Alarms:" header has been printed and no rows follow.
        if (table != null)
        {
            List<CcnRow> rows = table.getRows();
            for (CcnRow row : rows)
            {
                println("    " +
                        getConcatenatedColumns(row, CcnColumn.DEVICE_NAME,
                                CcnColumn.BUS, CcnColumn.ELEMENT,
                                CcnColumn.TYPE, CcnColumn.LEVEL,
                                CcnColumn.TIME, CcnColumn.DATE,
                                CcnColumn.CUSTOM_TEXT, CcnColumn.INDEXED_TEXT,
                                CcnColumn.ALARM_VALUE, CcnColumn.ALARM_LIMIT,
                                CcnColumn.ALARM_VARIABLE));
            }
        }
    }

    /**
     * Each column is read on its own with up to five attempts, so a single alarm row can take up
     * to 60 attempts across its 12 columns.
     */
    private String getConcatenatedColumns(CcnRow row, CcnColumn ... columns)
    {
        StringBuilder text = new StringBuilder();
        for (CcnColumn column : columns)
        {
            String result = getTableColumn(row, column);
            if (result != null)
            {
                // Values are trimmed and each is followed by one space, so the line ends with a
                // space; a column that stays null after its retries is left out.
                text.append(result.trim());
                text.append(" ");
            }
        }
        return text.toString();
    }

    /**
     * Builds a slash-separated path by prepending each ancestor's display name until an ancestor
     * of type 603 is reached, which is itself left out; for table T under B under A under that
     * ancestor, the result is "A/B/T".
     */
    private static String getLongTableName(CoreNode tableNode)
    {
        StringBuilder text = new StringBuilder();
        text.append(tableNode.getDisplayName());
        tableNode = tableNode.getParent();

        while (tableNode.getNodeType() != 603)
        {
            text.insert(0, "/");

            text.insert(0, tableNode.getDisplayName());
            tableNode = tableNode.getParent();
        }

        return text.toString();
    }

    private boolean checkTableRanges(CoreNode tableNode)
    {
        String reason = null;
        CcnTable table = null;

        int retries = MAX_RETRIES;
        boolean isOK = true;

        // Tables whose parent is tabletype_1 are not range checked and return true, so they never
        // mark a device as failing.
        if (tableNode.getParent().getReferenceName().equals("tabletype_1"))
        {
            println("Skipping status table - " + getLongTableName(tableNode));
            return true; // skip it
        }

        println(" --- " + getLongTableName(tableNode));

        // The extra table == null test stops the loop once a read succeeds; reason keeps the
        // message of the latest failure for the error line below.
        while ((table == null) && retries-->0)
        {
            try
            {
                table = CcnTable.getTable(tableNode);
            }
            catch(CcnException e)
            {
                reason = e.getMessage();
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }

        if (table != null)
        {
            List<CcnRow> rows = table.getRows();
            for (CcnRow row : rows)
            {
                String valueString = getTableColumn(row, CcnColumn.VALUE);
                if (valueString != null)
                {
                    String lowString = getLowLimit(row);
                    String highString = getHighLimit(row);

                    // Rows with no readable value, low limit or high limit are skipped without
                    // affecting isOK.
                    if (lowString != null && highString != null)
                    {
                        // Any limit containing a lowercase "e" is reported as strange and fails
                        // the table without any numeric comparison.
                        if (highString.indexOf("e") >= 0 || lowString.indexOf("e") >= 0)
                        {
                            isOK = false;
                            println("****** STRANGE LIMITS - " + getTableColumn(row, CcnColumn.DESCRIPTION) + " = " + valueString + " (" + lowString + " - " + highString + ")");
                        }
                        else
                        {
                            try
                            {
                                float value = Float.parseFloat(valueString);
                                float high = Float.parseFloat(highString);
                                float low = Float.parseFloat(lowString);

                                // The bounds are inclusive: with low 60 and high 70, a value of 70
                                // passes, while 75 is printed as outside limits and fails the
                                // table.
                                if (value > high || value < low)
                                {
                                    isOK = false;
                                    println("****** OUTSIDE LIMITS - " + getTableColumn(row, CcnColumn.DESCRIPTION) + " = " + valueString + " (" + lowString + " - " + highString + ")");
                                }
                            }
                            catch(NumberFormatException e)
                            {
                                // Ignore -- value or limits are not numeric
                            }
                        }
                    }
                }
            }
        }
        else
        {
            println("CCN Comm error reading table structure (retried 5 times): " + reason);
        }
        // True when the table could not be read at all, since only strange or out-of-range rows
        // set isOK to false.
        return isOK;
    }

    /**
     * Every message goes both to the command's stdout and to System.out.
     */
    private void println(String data)
    {
        stdout.println(data);
        System.out.println(data);
    }
}
