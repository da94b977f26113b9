/*
 * Implements a shell command that creates, drives and inspects the trend data session attached to
 * the current node's data session. builtinMain takes the first argument as a subcommand. start
 * attaches the session, registers a reporter that echoes its progress to stdout, and applies the
 * default window. range, time, ticks, auto, color and reset change or exercise that session and
 * stop with an error until it exists. show, stats and cache only read it, and can switch to
 * another data session's trend session through an "s <sessionId>" option resolved from the root
 * session. Every helper reads its options from the same argument stream, in order, after the
 * subcommand.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimer;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.field.HistorianTrendAdapter;
import com.callazo.green.core.field.ProgressReporter;
import com.callazo.green.core.field.TimeMachineSample;
import com.callazo.green.core.field.TrendDataSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.trend.TrendAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for monitoring contents of a TrendDataSession
 */

public class tds extends CoreBuiltinBase
{
    /**
     * Shared descriptor returned by getProcInfo and filled once by the static block below.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() {
		return info;
	}

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv  =  211;
        info.description ="Trend Data Session Utilities";
        // Built for normal users, so the stored usage is only the one-line summary; the developer
        // lines are printed only by "tds help".
        info.usage = getTDSHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    /**
     * Compares the user type by reference; only USERTYPE_DEVELOPER gets the testing and viewing
     * subcommands appended, and any other value returns just the first line.
     */
    static String getTDSHelp(CoreProcInfo.UserType UT) {
        StringBuffer buf=new StringBuffer();
        buf.append("tds .............................................. Shows current list of trends\r\n");
        if (UT == CoreProcInfo.USERTYPE_DEVELOPER)
            buf.append(
            "Use options below with makefresh and getdeferrednodes for testing TDS          \r\n" +
            "tds start .................................. starts new session with TDS loaded\r\n" +
            "tds auto [interval(sec)] ........... auto run through range by interval (ticks)\r\n" +
            "tds reset ..................... reset the range and time to default, leave list\r\n" +
            "tds range mm/dd/yy [hh:mm [mm/dd/yy hh:mm]] ....... Set range, end defaults now\r\n" +
            "tds time [mm/dd/yy hh:mm] ..................... Set time for value, default now\r\n" +
            "tds ticks <number> ............................... Set number of ticks in range\r\n\r\n" +
            "Use the below to view results of above session or specified session            \r\n" +
            "tds show ............................ Current list of trends with current value\r\n" +
            "         [s <sessionId>] ............ Specify the session to retrieve data from\r\n" +
            "         [d] ................... Shows all trends even if current value is null\r\n" +
            "         [r].............................. Shows requests (things to makefresh)\r\n" +
            "         [u]........................... Shows unknown (requests with no trends)\r\n" +
            "tds cache [<trend ref name>] ............ Shows the cache in TDS - may be large\r\n" +
            "          [s <sessionId>] ........... Specify the session to retrieve data from\r\n" +
            "tds stats ............................................. Shows parameters of tds\r\n" +
            "         [s <sessionId>] ............ Specify the session to retrieve data from\r\n" +
            "         [v] ............. Shows retrieve time and count details for each trend\r\n" +
            "tds color .. does makefresh on all color nodes under current (must be GEO tree)\r\n");
        return buf.toString();
    }

    @Override
    public int builtinMain() {
        // Defaults to empty when no argument is given, which selects the show branch below.
        String s = nextStringArg("");

        // Any exception from date parsing or session calls is printed to stderr and the method
        // still returns 0; only a missing session and a non-positive interval return 1.
        try {
            if("help".equals(s)) {
                stdout.println(getTDSHelp(CoreProcInfo.USERTYPE_DEVELOPER));
                return 0;
            }
            // Must run before range, time, ticks, auto, color and reset, since those need the
            // trend session this step attaches; it also sets the default range and time.
            if("start".equals(s)) {
                currentNode.getSession().useTrendDataSession();
                TrendDataSession trendSession = currentNode.getSession().getTrendDataSession();
                // Kept in a field, so a second start replaces it with a new reporter.
                progress = new TDSProgressReporter(stdout);
                trendSession.registerProgressReporter(progress);
                stdout.println("TDS started.");
                doTDSReset(trendSession);
                return 0;
            }
            // Null when start has not been run on this data session; show, stats and cache still
            // go ahead because their s option can pick another session, and they check for null
            // themselves.
            TrendDataSession trendSession = currentNode.getSession().getTrendDataSession();
            if ("show".equals(s) || s.isEmpty()) {
                doTDSShow(trendSession);
                return 0;
            }
            if ("stats".equals(s)) {
                doConfig(trendSession);
                return 0;
            }
            if ("cache".equals(s)) {
                doShowCache(trendSession);
                return 0;
            }
            // Every subcommand past this point writes to the session, so a missing one is rejected
            // with exit code 1.
            if (trendSession == null) {
                stderr.println("You need to start the TDS session first before any other command is valid.");
                return 1;
            }
            if ("range".equals(s)) {
                // get string and create date from string
                DateFormat df = new SimpleDateFormat("MM/dd/yy");
                // A blank range falls back to the default window instead of setting one.
                String sEntry = nextStringArg(""); //this can be blank if want default
                if(sEntry.isEmpty()) {
                    doTDSReset(trendSession);
                    return 0;
                }
                // Parsing gives midnight of that day in the default time zone; the optional hh:mm
                // is then added as an offset.
                Date startDate = df.parse(sEntry);
                CJTimeContent tc = new CJTimeContent();
                // Defaults to "00:00", leaving the start at midnight; if the parse gives hour 13,
                // minute 30, second 0, the added offset is ((13*60+30)*60+0)*1000 = 48,600,000 ms,
                // and even 23:59:59 stays within int range.
                tc.parse(nextStringArg("00:00") + ":00:00");
                // convert time to millis and add
                startDate.setTime(startDate.getTime() + ((tc.hour * 60 + tc.minute) * 60 + tc.second) * 1000);

                // get string and create date from string
                String eEntry = nextStringArg(""); //this can be blank if want default
                // The end defaults to the current moment; an end time is read only when an end
                // date was given.
                Date endDate = new Date();
                if(!eEntry.isEmpty()) {
                    endDate = df.parse(eEntry);
                    tc.parse(nextStringArg("00:00") + ":00:00");
                    endDate.setTime(endDate.getTime() + ((tc.hour * 60 + tc.minute) * 60 + tc.second) * 1000);
                }

                // set the range in TDS
                trendSession.setRange(startDate.getTime(), endDate.getTime());
                // Prints the locally computed dates, not values read back from the session.
                stdout.println("Range set to: " + startDate + " to " + endDate);
            }
            else if("time".equals(s)) {
                // get string and create date from string
                DateFormat df = new SimpleDateFormat("MM/dd/yy");
                // A blank argument means one minute before now.
                String eDate = nextStringArg(""); //this can be blank if want default
                Date nowDate;
                if(eDate.isEmpty())
                    nowDate = new Date(new Date().getTime() - 60000);  // now minus one min
                else {
                    nowDate = df.parse(eDate);
                    CJTimeContent tc = new CJTimeContent();
                    tc.parse(nextStringArg("00:00") + ":00:00");
                    // convert time to millis and add
                    nowDate.setTime(nowDate.getTime() + ((tc.hour * 60 + tc.minute) * 60 + tc.second) * 1000);
                }
                // set the time in TDS
                trendSession.setTime(nowDate.getTime());
                stdout.println("Requested Time is: " + nowDate);
            }
            else if("auto".equals(s)) {
                // The default interval is the session's tick size in seconds, so with ticks at 100
                // each pass moves the time forward 100 seconds.
                int ticks = trendSession.getTicks(TimeUnit.SECONDS);
                int interval = nextIntArg(ticks);
                if (interval <= 0) {
                    stderr.println("Interval must be greater than zero seconds.");
                    return 1;
                }
                // Starts from the session's current time rather than the range start, so a prior
                // time command sets where the run begins; if that time is already at or past the
                // end, nothing runs.
                long now = trendSession.getTime();
                long endDate = trendSession.getEndTime();
                stdout.println("Range: " + new Date(now) + " to " + new Date(endDate));
                stdout.println("Space between samples is " + interval + " seconds.");
                // After a reset, time is one hour before the end, so with a 100-second interval
                // the passes fall at offsets 0, 100, ... 3500 seconds: 36 samples, each setting
                // the time, fetching deferred nodes and printing the non-null values.
                while(now < endDate) {
                    trendSession.setTime(now);
                    currentNode.getSession().getDeferredNodes(2000, false, true, FieldPriority.DEFAULT);
                    stdout.println("Time: " + new Date(now));
                    doValuesAuto(trendSession);
                    // short sleep between samples
                    Thread.sleep(50);
                    // next interval
                    now += (interval * 1000);
                }
            }
            else if("color".equals(s)){
                // A node that has a "~color" child gets that child marked fresh and is not
                // descended into; only a node without one (CoreNotFoundException) has its children
                // walked.
                TreeWalker walker = new TreeWalker(true) {
                    @Override
                    protected void process(CoreNode node) throws Exception {
                        try {
                            CoreNode color = node.getChild("~color");
                            color.makeFresh(0);
                            stdout.println("Marked: " + color + " for refresh.");
                        }
                        catch(CoreNotFoundException ex) {
                            // Because descent stops at a node whose color child was found, color
                            // nodes nested deeper below it are not visited.
                            walkChildrenList(node.getChildren());
                        }
                    }
                };
                // Errors from the walk are only printed, and the pending requests are listed
                // afterwards either way.
                try {
                    // 1 is the GEO tree
                    if(getCurrentNode().isInTree(1)) {
                        walker.start(getCurrentNode());
                    }
                    else
                        stderr.println("You must be on the GEO tree to perform this function.");

                }
                catch (Exception ex) {
                    stderr.println(ex.getMessage());
                }
                doShowRequests(trendSession);
            }
            else if("reset".equals(s)) {
                doTDSReset(trendSession);
            }
            else if("ticks".equals(s)) {
                // Defaults to 100 seconds when no number is given.
                int s1 = nextIntArg(100);
                trendSession.setTicks(s1, TimeUnit.SECONDS);
                stdout.println("Ticks set to " + s1 + " seconds.");
            }
            else {
                stderr.println("Unknown TDS command.  Please try again.");
            }
        }
        catch (Exception e) {
            stderr.println(e);
        }
        return 0;
    }

    /**
     * The first option is either "s" followed by a session id and an optional reference name, or
     * the reference name itself. Cache keys are matched on their report identity node's reference
     * name. With a name, only the first match is printed; with none, every cached adapter is
     * printed.
     */
    private void doShowCache(TrendDataSession trendSession) {
        String option = nextStringArg("");
        if(option.equals("s")) {
            try {
                trendSession = resolveTDS();
            }
            catch (CJException e) {
                stderr.println("No TDS available. " + e.getMessage());
                return;
            }
        }
        if(trendSession == null) {
            stderr.println("No TDS specified.  Run start or specify a session id.");
            return;
        }
        // get and show cache
        Set<TrendAdapter> ta_list = trendSession.getCacheKeys_test();
        // without the session option the first argument is the trend ref name
        String refName = option.equals("s") ? nextStringArg("") : option;
        for(TrendAdapter ta : ta_list) {
            String name = ta.getReportIdentityNode().getReferenceName();
            if(!refName.isEmpty() && !refName.equals(name))
                continue;
            doShowTDSCacheOne(trendSession, ta);
            // Returning here means that when two adapters share a reference name, only the first
            // one found is shown.
            if(!refName.isEmpty())
                return;
        }
    }

    /**
     * Prints the adapter's node, then one line per cached sample; a sample with a null value shows
     * its type and status value instead.
     */
    private void doShowTDSCacheOne(TrendDataSession trendSession, TrendAdapter ta) {
        stdout.println(ta.getNode());
        List<TimeMachineSample> data = trendSession.getCacheData_test(ta);
        if(data != null) {
            for(TimeMachineSample ctr : data) {
                stdout.println("   " +
                        new Date(ctr.getTime()) + " -> " + (ctr.getValue() != null ? ctr.getValue() : "" + ctr.getType() + " status: " + ctr.getStatusValue()));
            }
        }
        else {
            stdout.println("    Cache is null");
        }
    }

    /**
     * The default window is the last eight hours ending now, with the time one hour before now;
     * with now at 12:00 that is 04:00 to 12:00 with time 11:00. Ticks are left unchanged.
     */
    private void doTDSReset(TrendDataSession trendSession) {
        Date nowDate = new Date();
        long endTime = nowDate.getTime();
        // 8 hours total number of millis
        long startTime = endTime - 8 * 60 * 60 * 1000;
        // default time is t-1hr
        long now = endTime - 1*60*60*1000;
        trendSession.setRange(startTime, endTime);
        trendSession.setTime(now);
        stdout.println("TDS Reset.  Range: " + trendSession.showRangeInfo() + " Time: " + trendSession.showTimeInfo() +
                " Ticks: " + trendSession.getTicks(TimeUnit.SECONDS));
    }


    //---------------------------------------------------------------------------------------------------------
    private void doTDSShow(TrendDataSession trendSession) {
        // Options may come in any order and may repeat; unrecognised ones are ignored. An s option
        // reads the next argument as a session id. r takes precedence over u, and both replace the
        // value listing; d only affects that listing.
        boolean verbose = false;
        boolean requests = false;
        boolean unknown = false;
        String option = nextStringArg("");
        while(!option.isEmpty()) {
            if(option.equals("r"))
                requests = true;
            if(option.equals("u"))
                unknown = true;
            if(option.equals("s")) {
                try {
                    trendSession = resolveTDS();
                }
                catch (CJException e) {
                    stderr.println("No TDS available. " + e.getMessage());
                    return;
                }
            }
            if (option.equals("d"))
                verbose = true;
            option = nextStringArg("");
        }
        if(trendSession == null) {
            stderr.println("No TDS specified.  Run start or specify a session id.");
            return;
        }
        // Checked after the loop, so combining r and u shows only the requests.
        if(requests) {
            doShowRequests(trendSession);
            return;
        }
        if(unknown) {
            doShowUnknown(trendSession);
            return;
        }
        // default value only show valid
        doValues(trendSession, verbose);
    }

    private void doShowUnknown(TrendDataSession trendSession) {
        stdout.println("Nodes requested which do not have associated trend");
        List<CoreNode> reqs = trendSession.getUnknownList();
        for(CoreNode node : reqs) {
            stdout.println(node);
        }
    }

    private void doShowRequests(TrendDataSession trendSession) {
        stdout.println("Requests pending in TDS");
        Set<CoreNode> reqs = trendSession.getRequestList();
        for(CoreNode node : reqs) {
            stdout.println(node);
        }
    }

    /**
     * Reads the next argument as a session id; a missing one yields the default -1, which is
     * rejected just like an explicit -1. Lookup errors from the root session get extra info and
     * are rethrown. The result is null when that data session has no trend session, which callers
     * check.
     */
    private TrendDataSession resolveTDS() throws CJException {
        int sessionId = nextIntArg(-1);
        if(sessionId == -1)
            throw new CJException("Session entered was invalid.  Please try again.");
        CoreDataSession cds;
        try {
            CoreDataSession rcds = CoreDataSession.getRootSession();
            cds = rcds.getSession(sessionId);
        }
        catch (CJException e) {
            e.addInfo("Bad session id given. ");
            throw e;
        }
        return cds.getTrendDataSession();
    }

    /**
     * Errors from resolving a session through the s option are caught here and printed, ending the
     * command without output.
     */
    private void doConfig(TrendDataSession trendSession) {
        try {
            boolean verbose = false;
            String option = nextStringArg("");
            while(!option.isEmpty()) {
                if(option.equals("s")) {
                    trendSession = resolveTDS();
                }
                if (option.equals("v"))
                    verbose = true;
                option = nextStringArg("");
            }
            if(trendSession == null) {
                stderr.println("No Trend Data Session.  Need to use the 's ##' option of this command or use 'login -s'.");
                return;
            }
            stdout.println("Configuration Settings:");
            stdout.println("Range: " + trendSession.showRangeInfo());
            stdout.println("Time: " + trendSession.showTimeInfo());
            stdout.println("Ticks: " + trendSession.showTickInfo());
            stdout.println("Number requests: " + trendSession.getRequestList().size());
            stdout.println("Number requests: " + trendSession.getRequestList().size() + " Original size: " +
                    trendSession.getNumberOfRequests());
            stdout.println("Number trends: " + trendSession.getHistorianTrendAdapterList().size());
            stdout.println("Number unknown: " + trendSession.getUnknownList().size());
            stdout.println("Number cache: " + trendSession.getCacheKeys_test().size());
            stdout.println("Time to Resolve: " + trendSession.getResolveTime() + " milliseconds.");
            stdout.println("Time to Build: " + trendSession.getBuildCacheTime() + " milliseconds.");
            // The v option adds one cache statistics block per historian trend adapter.
            if(verbose) {
                cacheStatistics(trendSession);
            }
        }
        catch (CJException e) {
            stderr.println(e.getMessage());
        }
    }

    private void cacheStatistics(TrendDataSession trendSession) {

        List<HistorianTrendAdapter> trendList = trendSession.getHistorianTrendAdapterList();
        for(HistorianTrendAdapter hta : trendList) {
            stdout.println(hta.getCacheStatistics());
            stdout.println();
        }
    }

    /**
     * Used by auto at each sample. It prints the reference name and value of each request node
     * whose value is non-null, with no option to include null values.
     */
    private void doValuesAuto(TrendDataSession trendSession) {
        List<HistorianTrendAdapter> hta_list = trendSession.getHistorianTrendAdapterList();
        for(HistorianTrendAdapter hta : hta_list) {
            String val = hta.getRequestNode().getValueString();
            if (val != null)
                stdout.println(hta.getRequestNode().getReferenceName() + "\t Value: " + hta.getRequestNode().getValueString());
        }
    }

    /**
     * Without all, request nodes whose value string is null are skipped; with the d option every
     * adapter is listed.
     */
    private void doValues(TrendDataSession trendSession, boolean all) {
        stdout.println("Current values on nodes in list: ");
        List<HistorianTrendAdapter> hta_list = trendSession.getHistorianTrendAdapterList();
        for(HistorianTrendAdapter hta : hta_list) {
            String val = hta.getRequestNode().getValueString();
            if (!all && val == null)
                continue;
            stdout.println(hta.toString() + "\t Value: " + hta.getRequestNode().getValueString());
        }
    }

    /**
     * Progress reporter that the trend session calls while it works, printing one line per
     * operation start, step and finish. A single timer is cleared only when an operation begins,
     * so step times add up from that start: steps at 200 ms and 450 ms report 200 and 450, not 200
     * and 250.
     */
    private static class TDSProgressReporter implements ProgressReporter {
        private int totalOperations = 0;
        private int totalSteps = 0;
        private int currentStep = 0;
        private long lastOperationTime= 0;
        private long lastStepTime = 0;
        private String currentOperation = "";

        private CJTimer timer = new CJTimer();
        private CoreWriter out;

        public TDSProgressReporter(CoreWriter out) {
            this.out = out;
        }

        @Override
        public void addOperations(int operations) {
            totalOperations += operations;
        }

        @Override
        public void beginOperation(String operation) {
            currentOperation = operation;
            timer.clear();
            out.println("BEGIN: " + operation);
        }

        @Override
        public void operationComplete() {
            // Balances the count added by addOperations as each operation finishes.
            totalOperations--;
            lastOperationTime = timer.elapsed(TimeUnit.MILLISECONDS);
            out.println("FINISHED: " + currentOperation + " IN " + lastOperationTime + " milliseconds.");
            currentOperation = "";
        }

        @Override
        public void setTotalSteps(int totalSteps) {
            this.totalSteps = totalSteps;
            // A new step total restarts the step counter, so STEP lines count from 1 within each
            // total.
            currentStep = 0;
        }

        @Override
        public void updateSteps(int updateCount) {
            currentStep += updateCount;
            lastStepTime = timer.elapsed(TimeUnit.MILLISECONDS);
            out.printf("STEP %d OF %d: %s IN %d milliseconds.\n",currentStep, totalSteps, currentOperation, lastStepTime);
        }
    }

    /**
     * Holds the reporter registered by start.
     */
    private TDSProgressReporter progress = null;

}
