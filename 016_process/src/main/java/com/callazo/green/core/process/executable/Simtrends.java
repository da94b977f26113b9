/*
 * Writes simulated samples into the trend database for trend logs under the current location, in
 * one of two modes chosen by the first argument. With a pattern-file argument, loadInputCSVData
 * turns the CSV rows into one VariationDefinition per path. simulatePattern then replaces each
 * log's records with values from getTrendValue, one per log interval, from a start-of-year date up
 * to now. Otherwise the first argument is a sample interval in minutes. TrendLogFinder then
 * collects every trend log path below the current GEO-tree node, and the trend database generates
 * the samples for a number of days.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Simtrends extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(Simtrends.class);
    public static final CoreProcInfo info = new CoreProcInfo();

    /**
     * userInfo and info refer to the same object, so every assignment here fills the static info
     * that getProcInfo returns.
     */
    static
    {
        CoreProcInfo userInfo = info;
        userInfo.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        userInfo.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

        info.description = ("Simulate trend creation through a pattern file or over a specified interval and number of days." + "Trends will be created for all devices under the current location.");
        info.usage = "simtrends [pattern-file=path-to-csv-file | <interval> <numDays>]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        return doSimulate();
    }

    /**
     * Returns 0 when it finishes or when it rejects its input with a message, and 2 on a
     * CJException. With no arguments it runs with a 15 minute interval over 7 days for normal
     * trend logs.
     */
    private int doSimulate()
    {
        // either we will have inburst of data or we will operate in simulation mode.
        String nextArg = nextStringArg("15");
        // Only an argument beginning with pattern-file switches to pattern mode; anything else
        // must parse as an integer interval.
        if(nextArg.startsWith("pattern-file"))
        {
            // Everything after the first '=' is the file name; without '=' the index is -1 and the
            // whole argument is used.
            int index = nextArg.indexOf("=");
            String fileName = nextArg.substring(index + 1);
            return simulatePattern(fileName);
        }

        int sampleInterval = Integer.parseInt(nextArg);
        int numDays = nextIntArg(7);
        // The optional third argument selects tenant billing logs when it parses as true, ignoring
        // case; any other text means false.
        boolean logTenantBillingTrends = Boolean.parseBoolean(nextStringArg("false"));

        stdout.println("Collecting " + (logTenantBillingTrends ? "Tenant Billing" : "Normal") + " historical trends");
        try
        {
            if(sampleInterval == 0)
            {
                stdout.println("Sample interval must be greater than 0");
                return 0;
            }

            // Samples per day come from integer division of the 1440 minutes in a day: an interval
            // of 15 gives 96, and an interval of 1441 or more gives 0.
            final int numSamplesInADay = 24 * 60 / sampleInterval;
            if(numSamplesInADay == 0)
            {
                stdout.println("Maximum interval is 1440 (1 sample per day).");
                return 0;
            }

            final CoreNode currentNode = getCurrentNode();
            // tree 1 is the GEO tree
            if(!currentNode.isInTree(1))
            {
                stdout.println("Trends can only be simulated from the GEO tree.");
                return 0;
            }
            final List<String> trendLogPaths = new ArrayList<String>();
            // The walk fills trendLogPaths in place, starting at the current node and not
            // descending below any trend log it finds.
            new TrendLogFinder(trendLogPaths).start(currentNode);

            Iterator<String> it = trendLogPaths.iterator();
            while(it.hasNext())
            {
                String trendLogPath = it.next();
                // Keeps a path only when whether it contains tenant_billing matches the requested
                // mode, so normal and tenant billing logs are never generated in the same run.
                if((!logTenantBillingTrends && trendLogPath.contains("tenant_billing")) ||
                   (logTenantBillingTrends && !trendLogPath.contains("tenant_billing")))
                {
                    it.remove();
                }
            }

            final long startMillis = System.currentTimeMillis();
            // All remaining paths go to the trend database in one call, together with the current
            // node's session and stdout; the elapsed time is measured around this call only.
            CoreDatabaseServer.getTrendDB().generateAndInsertSamples(currentNode.getSession(), sampleInterval, numSamplesInADay, numDays, trendLogPaths, stdout);
            final long endMillis = System.currentTimeMillis();
            stdout.println( "Elapsed time: " + CJIO.buildUptimeText(endMillis - startMillis, TimeUnit.MILLISECONDS));
        }
        catch(CJException e)
        {
            stderr.println(e.getMessage());
            e.printStackTrace();
            return 2;
        }

        return 0;
    }

    /**
     * Handles each path in file order: it resolves the trend log, deletes the log's existing
     * records and rebuilds them from a start-of-year date to the current time. Returns 2 if the
     * file cannot be read or a CJException occurs, and later paths are then left unprocessed.
     */
    private int simulatePattern(String patternFileName) {
        Calendar now = new GregorianCalendar();

        // Must start on year boundary
        Map<String, VariationDefinition> dataSet;
        dataSet = loadInputCSVData(patternFileName);
        if(dataSet == null)
            return 2;

        for(String gqlPath: dataSet.keySet())
        {
            VariationDefinition vd = dataSet.get(gqlPath);
            if(trace.detail) trace.info("GQL Path: " + gqlPath);
            if(trace.detail) trace.info("Variation definition: " + vd);

            Calendar currCal = (Calendar )now.clone();
            // The yearly list sets how many years are generated, ending with the current one: with
            // three yearly values and current year Y, generation starts at midnight on January 1
            // of Y-2.
            int startYear = now.get(Calendar.YEAR) - vd.yearlyVariation.size() + 1;
            currCal.set(Calendar.YEAR, startYear);
            currCal.set(Calendar.MONTH, 0);
            currCal.set(Calendar.DAY_OF_MONTH, 1);
            currCal.set(Calendar.HOUR_OF_DAY, 0);
            currCal.set(Calendar.MINUTE, 0);
            currCal.set(Calendar.SECOND, 0);
            currCal.set(Calendar.MILLISECOND, 0);

            // Pending records are buffered and written in batches, so the buffer never grows much
            // beyond the flush threshold below.
            List<CoreTrendRecord> trendSamples = new ArrayList<CoreTrendRecord>(10000);

            try {
                final TrendDB trendDB = CoreDatabaseServer.getTrendDB();
                CoreNode trendLog = getCurrentNode().evalToNode(gqlPath);
                // A path may name either the trend log itself or an object that has a trend_log
                // child; anything else is skipped with a message.
                if(!TrendAdapter.isTrendNode(trendLog)) {
                    if(trendLog.hasChild("trend_log"))
                    {
                        trendLog = trendLog.getExpectedChild("trend_log");
                    }
                    else
                    {
                        stdout.println("Skipping path ("+gqlPath+") because it does not have a trend log associated with it.");
                        continue;
                    }
                }

                // Looked up only so that existing records can be deleted; a null result means
                // nothing is deleted.
                MetaDataObject mdo = trendDB.selectMetaData(currentNode.getSession(), trendLog.getPath(), false);
                // log_interval is divided by 100 with integer division and then used as seconds,
                // so 90000 gives 900. Values below 100 give 0 and are skipped like COV logs.
                int logInterval = trendLog.getChild("log_interval").asUnsigned().getValue()/100;
                stdout.println("");
                stdout.println("Trend log: " + trendLog.getDisplayPath() + ", log interval: " + logInterval + " seconds");
                if(logInterval == 0) {
                    stdout.println("   Skipping because this is a COV trend");
                    continue;
                }

                stdout.println("   Deleting existing trends...");

                if(mdo != null) {
                    trendDB.deleteAllRecords(mdo);
                }

                stdout.print("   Generating trends (for year)...("+currCal.get(Calendar.YEAR)+")...");

                // Fetched again after the delete, this time passing true; its last sequence number
                // is the base for numbering the new records.
                mdo = trendDB.selectMetaData(currentNode.getSession(), trendLog.getPath(), true);

                // One record is produced per log interval until the calendar reaches now, so a 900
                // second interval over a 365-day year adds 35040 records.
                while(currCal.getTime().before(now.getTime())) {
                    //get current value
                    float value = getTrendValue(vd, startYear, currCal);

                    // construct record
                    CoreTrendRecord record = new CoreTrendRecord();
                    record.setValueType(2);
                    record.setStatusFlags(0);
                    record.setRawValue(String.valueOf(value));
                    // Sequence numbers continue from the stored last number plus the records still
                    // pending in the buffer.
                    record.setSequenceNumber(mdo.getLastSequenceNumber() + 1 + trendSamples.size());
                    record.setTimestamp(currCal.getTime());

                    trendSamples.add(record);

                    int oldYear = currCal.get(Calendar.YEAR);
                    currCal.add(Calendar.SECOND, logInterval);
                    int newYear = currCal.get(Calendar.YEAR);

                    // A year number is printed as progress each time the calendar crosses into a
                    // new year.
                    if(oldYear != newYear)
                        stdout.print("("+currCal.get(Calendar.YEAR)+")...");

                    // The buffer is written and committed once it holds 10001 records; whatever
                    // remains is written after the loop.
                    if(trendSamples.size() > 10000)
                    {
                        trendDB.addRecords(mdo, trendSamples);
                        trendDB.commit();
                        trendSamples.clear();
                        stdout.print(".");
                    }
                }

                // Writes and commits the records left from the last partial batch, which may be an
                // empty list.
                trendDB.addRecords(mdo, trendSamples);
                trendDB.commit();
                stdout.println();
                stdout.println();
            } catch (CJException e) {
                // Records committed before the error stay in the database, and the method returns
                // at once without handling the remaining paths.
                stderr.print("Encountered error: "+e.getMessage());
                e.printStackTrace(stderr);
                return 2;
            }
        }

        return 0;
    }

    /**
     * Multiplies maxValue by the yearly, monthly, weekly and daily factors for the calendar's
     * time, then applies random noise. The yearly list is read in reverse, so its first value
     * belongs to the current year: with three values, startYear uses index 2 and the current year
     * uses index 0.
     */
    private float getTrendValue(VariationDefinition vd, int startYear, Calendar currCal)
    {
        // yearly variation
        Float yearlyVariation = vd.yearlyVariation.get( (vd.yearlyVariation.size() - 1) - (currCal.get(Calendar.YEAR) - startYear));
        // Months index 0 to 11, days of the week are shifted so Sunday is index 0 through Saturday
        // at 6, and hours index 0 to 23, so the lists need 12, 7 and 24 entries.
        Float monthlyVariation = vd.monthlyVariation.get( currCal.get(Calendar.MONTH));
        Float weeklyVariation = vd.weeklyVariation.get( currCal.get(Calendar.DAY_OF_WEEK) - 1);
        Float dailyVariation = vd.dailyVariation.get( currCal.get(Calendar.HOUR_OF_DAY));
        // Noise lies above -randomVariation and up to +randomVariation and scales the value
        // proportionally: with maxValue 100, all factors 1 and randomVariation 0.1, results range
        // from about 90 to 110.
        float randomVal = (float) (vd.randomVariation - ( 2 * Math.random() * vd.randomVariation));

        float value = vd.maxValue * yearlyVariation * monthlyVariation * weeklyVariation * dailyVariation;
        value = value + (randomVal * value);

        StringBuilder builder = new StringBuilder();
        builder.append("Curr cal: " + currCal.getTime());
        builder.append("; Yearly variation: " + yearlyVariation);
        builder.append("; Monthly variation: " + monthlyVariation);
        builder.append("; Weekly variation: " + weeklyVariation);
        builder.append("; Daily variation: " + dailyVariation);
        builder.append("; Random value: " + randomVal);
        builder.append("; Trend value: " + value);

        // The description is logged only at verbose trace level.
        if(trace.verbose) trace.info(builder.toString());
        return value;
    }

    /**
     * Holds one CSV path's parameters. Scalar columns are set from the row that names the path,
     * while list columns grow by one entry per row, including continuation rows whose first cell
     * is empty.
     */
    private class VariationDefinition {
        String gqlPath;
        List<Float> dailyVariation = new ArrayList<Float>(25);
        float randomVariation;
        float maxValue;
        List<Float> weeklyVariation = new ArrayList<Float>(7);
        List<Float> monthlyVariation = new ArrayList<Float>(12);
        List<Float> yearlyVariation = new ArrayList<Float>(10);

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(500);
            builder.append("GQL path: " + gqlPath);
            builder.append("Random variation: " + randomVariation);
            builder.append("Daily variation: " + dailyVariation);
            builder.append("Max value: " + maxValue);
            builder.append("Weekly variation: " + weeklyVariation);
            builder.append("Monthly variation: " + monthlyVariation);
            builder.append("Yearly variation: " + yearlyVariation);
            return builder.toString();
        }

        /**
         * Maps a one-based column position to a field; empty cells are ignored, so a row can add
         * to some lists and not to others.
         */
        private void consumeToken(String token, int tokenPosition) {
            if(token.length() == 0)
                return;
            switch(tokenPosition)
            {
                case 1:
                    gqlPath = token; break;
                case 2:
                    randomVariation = Float.parseFloat(token); break;
                case 3:
                    maxValue = Float.parseFloat(token); break;
                case 4:
                    weeklyVariation.add(Float.parseFloat(token)); break;
                case 5:
                    // token is "<minutes>.<fraction>"; the fraction is repeated for each whole hour
                    int index = token.indexOf('.');
                    // For example, 120.5 gives 120 minutes and 0.5, which means two hourly entries
                    // of 0.5; a value under 60 minutes adds nothing.
                    int minutes = Integer.parseInt(token.substring(0, index));
                    float percent = Float.parseFloat(token.substring(index));
                    int numHrs = minutes/60;
                    for(int i = 0; i < numHrs; i++)
                        dailyVariation.add(percent);
                    break;
                case 6:
                    monthlyVariation.add(Float.parseFloat(token)); break;
                case 7:
                    yearlyVariation.add(Float.parseFloat(token)); break;
                // Columns after the seventh are reported and otherwise ignored.
                default:
                    stdout.println("Absurd token number !!:" + tokenPosition);
            }
        }
    }

    /**
     * The file is resolved against the system directory. Rows starting with "GQL Path" are
     * headers. An IOException is reported and null is returned.
     */
    private Map<String, VariationDefinition> loadInputCSVData(String patternFileName) {
        // LinkedHashMap keeps file order, and that order is the order in which simulatePattern
        // processes paths.
        Map<String, VariationDefinition> dataSet = new LinkedHashMap<String, VariationDefinition>();

        try (BufferedReader reader = new BufferedReader(new FileReader(new File(Core.getSystemDirectory(), patternFileName))))
        {
            String lineRead = reader.readLine();

            String currentGQLPath = null;
            while(lineRead != null)
            {
                if(!lineRead.startsWith("GQL Path"))
                {
                    // split drops trailing empty cells, so a row may end early without shifting
                    // the positions before it.
                    String[] tokens = lineRead.split(",");
                    if(tokens.length > 0)
                    {
                        // A non-empty first cell starts a new definition; a repeated path replaces
                        // the earlier definition and discards its values.
                        if(tokens[0].length() > 0)
                        {
                            currentGQLPath = tokens[0];
                            dataSet.put(currentGQLPath, new VariationDefinition());
                        }

                        // Rows with an empty first cell add to the most recently started
                        // definition.
                        VariationDefinition vd = dataSet.get(currentGQLPath);
                        for(int i = 0; i < tokens.length; i++) {
                            vd.consumeToken(tokens[i], i + 1);
                        }
                    }
                }

                lineRead = reader.readLine();
            }

        } catch (IOException e) {
            e.printStackTrace();
            stderr.println("Could not read pattern file: " + e.getMessage());
            return null;
        }

        return dataSet;
    }

    /**
     * Collects trend log node paths into the list shared with doSimulate.
     */
    private class TrendLogFinder extends TreeWalker
    {
        List<String> results;

        protected TrendLogFinder(List<String> trendLogs)
        {
            super(false);
            this.results = trendLogs;
        }

        /**
         * Trend log nodes are recorded and not descended into; every other node has its children
         * walked.
         */
        protected void process(CoreNode currentNode) throws Exception
        {
            // node types 230 and 76 are trend log nodes
            if(currentNode.getNodeType() == 230 || currentNode.getNodeType() == 76)
            {
                results.add(currentNode.getPath());
            }
            else
            {
                walkChildrenList(currentNode.getChildren());
            }
        }
    }

}
