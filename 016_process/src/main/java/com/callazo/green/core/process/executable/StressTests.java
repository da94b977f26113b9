/*
 * Developer stress tests for equipment definitions and concurrent tree navigation, selected by the
 * second argument. In reload or rebuild mode, initReloaddef opens a session and sorts all
 * definitions by instance count, largest first. performReload then reloads or rebuilds each one in
 * its own session with a commit and a progress line, and the total duration is printed. In
 * simulateuser mode, initSimulateUsers loads all instances and simulateUsers runs UserThread tasks
 * on a fixed thread pool; each task times full subtree walks of randomly chosen instances and
 * reports an average.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class StressTests extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        CoreProcInfo userInfo = info;
        userInfo.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        userInfo.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

        info.description = "Help to stress test.";
        info.usage =
                "gcstresstests [type of test -> reload/rebuild or simulateuser] [args]\r\n" +
                        "reload or rebuild [definitions to reload]\r\n" +
                        "simulateuser [number of users] [number of active users] [number of objects per user]\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    private static enum ReloadType
    {
        Rebuild, Reload
    }

    /**
     * Any exception, including bad arguments, prints the stack trace and usage and returns 2.
     */
    public int builtinMain()
    {
        try
        {
            return parseArgumentsAndExecute(getArgs());
        } catch (Exception e)
        {
            e.printStackTrace();
            stdout.println(info.usage);
            return 2;
        }
    }

    private int parseArgumentsAndExecute(String[] args) throws Exception
    {
        // args[1] carries the test type, so at least two entries are needed; args[0] is not read.
        if (args.length < 2)
            throw new Exception("Missing args...\n" + info.usage);


        // Matching uses contains, so any argument containing reload or rebuild selects this mode,
        // and reload wins when both appear.
        if (args[1].contains("reload") || args[1].contains("rebuild"))
        {
            // -1 stands for all definitions and is replaced by the list size in initReloaddef.
            int defsToLoad = -1;
            if (args.length >= 3)
                defsToLoad = Integer.parseInt(args[2]);

            if (args[1].contains("reload"))
                return initReloaddef(defsToLoad, ReloadType.Reload);
            else
                return initReloaddef(defsToLoad, ReloadType.Rebuild);
        }
        else if (args[1].contains("simulateuser"))
        {
            int totalUsersToSimulate = 50;
            int simultaneousUsers = 25;
            int numberOfEqInstsToVisit = 50;

            // Arguments two to four override, by position, the defaults of 50 total users, 25
            // simultaneous users and 50 instances per user; further arguments are ignored.
            for (int i = 2; i < args.length; i++)
            {
                String what = args[i];
                switch (i)
                {
                    case 2:
                        totalUsersToSimulate = Integer.parseInt(what);
                        break;
                    case 3:
                        simultaneousUsers = Integer.parseInt(what);
                        break;
                    case 4:
                        numberOfEqInstsToVisit = Integer.parseInt(what);
                        break;
                }
            }

            initSimulateUsers(totalUsersToSimulate, simultaneousUsers, numberOfEqInstsToVisit);
        }
        else
        {
            throw new IllegalArgumentException("Unknown type of test to run.\n" + info.usage);
        }
        return 0;
    }

    private int initReloaddef(int howManyDefsToReload, ReloadType r) throws Exception
    {
        // This session only supplies the definition list; each reload uses its own session in
        // performReload.
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            final List<CoreEquipmentNode> allDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
            if (r == ReloadType.Reload)
                stdout.print("Reload ");
            else
                stdout.print("Rebuild ");
            stdout.println("Definition Test starting...");

            if (allDefs.isEmpty())
            {
                stdout.println("No control programs found, nothing to do");
                return 0;
            }

            // Sorting by descending instance count means a limit of N reloads the N definitions
            // with the most instances, and equal counts keep their original order because
            // Collections.sort is stable. The instance lists are fetched again on every
            // comparison.
            Collections.sort(allDefs, new Comparator<CoreNode>()
            {
                public int compare(CoreNode cn1, CoreNode cn2)
                {
                    int numInstances1 = CoreEquipmentNode.getEquipmentInstances(cn1).size();
                    int numInstances2 = CoreEquipmentNode.getEquipmentInstances(cn2).size();

                    if (numInstances1 < numInstances2)
                        return 1;
                    else if (numInstances1 > numInstances2)
                        return -1;

                    return 0;
                }
            });

            if (howManyDefsToReload == -1)
                howManyDefsToReload = allDefs.size();

            final long startTime = System.currentTimeMillis();

            final int result = performReload(allDefs, howManyDefsToReload, r);

            if (0 == result)
            {
                final long endTime = System.currentTimeMillis();
                final long elapsedTimeMillis = endTime - startTime;
                // Both divisions are done on long milliseconds, so minutes and seconds are whole
                // numbers: 125400 ms gives 2 minutes, 125 seconds and a remainder of 5.
                float minutes = elapsedTimeMillis / (60 * 1000);
                float seconds = elapsedTimeMillis / (1000);
                float remainderOfSeconds = seconds - (60 * minutes);
                stdout.println();
                stdout.println("Equipment reload took:");
                stdout.println("Duration: " + new DecimalFormat("0.##").format(minutes) + " (min) " + new DecimalFormat("0.##").format(remainderOfSeconds) + " (sec)");
                stdout.println();
            }

            return result;
        }
        catch (Exception e)
        {
            // Errors from listing, sorting or reloading are printed and become exit code 2; the
            // outer session is still closed in finally.
            e.printStackTrace();
            return 2;
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Processes definitions in list order up to the limit. Each one is committed separately, so
     * definitions finished before an exception stay reloaded when the exception reaches
     * initReloaddef.
     */
    private int performReload(List<CoreEquipmentNode> eqDefs, int howManyDefsToReload, ReloadType r) throws Exception
    {
        Iterator<CoreEquipmentNode> it = eqDefs.iterator();
        int count = 0;
        while (it.hasNext() && count < howManyDefsToReload)
        {
            count++;

            // Percent of the requested count, not of the whole list: the third of 12 requested
            // gives 25.
            final float percentComplete = (100 * (((float) count) / (howManyDefsToReload)));

            CoreDataSession session = null;
            final CoreEquipmentNode eqDef = it.next();
            try
            {
                session = CoreDataSession.open(1);
                // The definition from the listing session is mapped into this session before it is
                // changed and committed.
                final CoreEquipmentNode workEqDef = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqDef);
                // Printed without a line break; the dotted percent text from formatStringToLength
                // completes the same console line.
                stdout.print("Reloading #" + count + ": " + workEqDef.getReferenceName());

                if (r == ReloadType.Reload)
                    workEqDef.reloadDefinition(null);
                else if (r == ReloadType.Rebuild)
                    workEqDef.rebuildDefinitionForUpgrade();

                session.commit();

                final String message = formatStringToLength("Reloading #" + count + ": " + workEqDef.getReferenceName(), "" + new DecimalFormat("0.##").format(percentComplete) + "% Complete\r\n", 75);
                stdout.print(message);
            }
            finally
            {
                if (session != null)
                    session.close();
            }
        }

        return 0;
    }

    /**
     * Returns dots followed by right, sized so that left and the result together fill length
     * characters; left itself is not included. For example, a 30 character left and a 16 character
     * right with length 75 give 29 dots.
     */
    private String formatStringToLength(String left, String right, int length)
    {
        final int strLength = left.length() + right.length();
        if (strLength < length)
        {
            StringBuilder builder = new StringBuilder();
            int diff = length - strLength;
            for (int i = 0; i < diff; i++)
                builder.append(".");
            return builder.append(right).toString();
        }

        // When too long, only the right text is returned, with no dots.
        return right;
    }

    /**
     * Returns 2 when there are no instances to visit; otherwise runs the simulation and returns 0,
     * and exceptions pass up to builtinMain.
     */
    private int initSimulateUsers(int totalUsers, int simultaneousUsers, int numEqInstsPerUser) throws Exception
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            List<CoreEquipmentNode> allInsts = CoreEquipmentNode.getAllEquipmentAndDeviceInstances(session);

            stdout.println("Simulating Total Users: " + totalUsers);
            stdout.println("Simultaneous Users: " + simultaneousUsers);
            stdout.println("Number of EqInsts per User: " + numEqInstsPerUser);

            if (allInsts.isEmpty())
            {
                stdout.println("No instances found, nothing to do...");
                return 2;
            }

            stdout.println("Starting Simulation...");
            simulateUsers(totalUsers, simultaneousUsers, numEqInstsPerUser, allInsts);

            return 0;
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private void simulateUsers(int howManyUsersToSimulate, int simultaneousUsers, int numberOfEqInstsToVisit, List<CoreEquipmentNode> allInsts) throws Exception
    {
        // The pool size limits how many simulated users run at once; newFixedThreadPool rejects a
        // size of zero or less.
        ExecutorService executor = Executors.newFixedThreadPool(simultaneousUsers);
        final List<Future<Float>> results = new ArrayList<Future<Float>>(howManyUsersToSimulate);

        for (int i = 0; i < howManyUsersToSimulate; i++)
        {
            Callable<Float> c = new UserThread(numberOfEqInstsToVisit, allInsts);
            Future<Float> singleResult = executor.submit(c);
            results.add(singleResult);

        }

        // No new tasks are accepted after shutdown, and the wait lasts at most one hour; get below
        // still blocks on any task that has not finished.
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.HOURS);

        // waits for all thread to return a result before outputing the results...
        StringBuilder log = new StringBuilder();
        float sum = 0;
        for (Future<Float> f : results)
        {
            // get rethrows a failed task's exception wrapped in ExecutionException, which ends the
            // report. With zero users the average is 0 divided by 0 and prints as NaN.
            log.append("Results: ").append(f.get()).append("ms").append(System.getProperty("line.separator"));
            sum += f.get();
        }

        stdout.println(log.append(System.getProperty("line.separator")).append("Average time to navigate eqInsts for all users: ").append(sum / results.size()).append("ms"));
    }

    /**
     * Each task picks instances from the shared list, which it only reads, and returns its average
     * walk time in milliseconds.
     */
    private class UserThread implements Callable
    {
        private int numberOfEqInstsToVisit;
        private List<CoreEquipmentNode> allInsts;

        public UserThread(int numberOfEqInstsToVisit, List<CoreEquipmentNode> allInsts)
        {
            this.numberOfEqInstsToVisit = numberOfEqInstsToVisit;
            this.allInsts = allInsts;
        }

        /**
         * Recursively visits every descendant of node, calling checkAbort before the node and
         * before each child.
         */
        private void explodeTree(final CoreNode node)
        {
            checkAbort();


            final List children = node.getChildren();
            int childCount = children.size();

            for (int i = 0; i < childCount; i++)
            {
                checkAbort();
                explodeTree((CoreNode) children.get(i));
            }
        }

        public Object call() throws CoreDatabaseException
        {
            long elapsedTimeMillis = 0;
            int instanceCount = 0;
            CoreDataSession session = null;
            // The do-while visits at least one instance, and instances are picked at random with
            // repetition.
            do
            {
                try
                {
                    CoreEquipmentNode eqInst = allInsts.get((int) (Math.random() * allInsts.size()));
                    session = CoreDataSession.open();

                    // Timing starts after the session opens, so it covers mapping the instance
                    // into the session and the subtree walk.
                    final long startTime = System.currentTimeMillis();
                    final CoreEquipmentNode workEqInst = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqInst);

                    explodeTree(workEqInst);

                    elapsedTimeMillis += (System.currentTimeMillis() - startTime);
                    instanceCount++;
                }
                finally
                {
                    if (session != null)
                        session.close();
                }

            }
            while (instanceCount < numberOfEqInstsToVisit);
            // The long division happens before the cast, so fractions are dropped: 1234 ms over 50
            // visits gives 24.
            return (float) (elapsedTimeMillis / numberOfEqInstsToVisit);
        }
    }
}
