/*
 * Rebuilds equipment and driver definitions without marking them for download, either for the node
 * at the current location, for a node at a given path, or for every definition in the database.
 * builtinMain hands the argument array to parseArgumentsAndExecute, which chooses the target from
 * the argument count and the first option. Every route ends in performReload. performReload
 * rebuilds each definition in a session of its own, commits it, and prints one progress line per
 * definition.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Rebuilddef extends CoreBuiltinBase
{
    /**
     * Shared command descriptor, filled once by the static block below and returned by
     * getProcInfo.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Rebuild equipment without marking for download.";
        // getHelp builds the same text for any user type, because it never reads its argument.
        info.usage = getHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    static String getHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();

        buf.append("Rebuilddef -a ..... rebuilds all equipment and drivers, no download\r\n" +
                "Rebuilddef ........ rebuilds the equipment or driver at current location, no download\r\n" +
                "Rebuilddef <path> . rebuilds the equipment or driver at <path>, no download \r\n");
        return buf.toString();
    }

    @Override
    public int builtinMain()
    {
        try
        {
            parseArgumentsAndExecute(getArgs());
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stdout.println(info.usage);
            return 2;
        }
    }

    /**
     * args[1] is read as the first option, so a length of 1 is the bare command and targets the
     * current node. The four conditions exclude one another, so at most one branch runs, and a
     * zero-length array runs none.
     */
    private void parseArgumentsAndExecute(String[] args) throws CJException
    {
        if (args.length == 1)
        {
            rebuildEquipmentOrDeviceAtNode(currentNode);
        }
        if (args.length == 2 && args[1].equals("-a"))
        {
            rebuildAllEquipmentAndDevices();
        }
        if (args.length == 2 && !args[1].equals("-a"))
        {
            rebuildEquipmentOrDeviceAtPath(args[1]);
        }
        if (args.length > 2)
        {
            stdout.println(info.usage);
        }
    }


    private void rebuildAllEquipmentAndDevices() throws CJException
    {
        try (final CoreDataSession session = CoreDataSession.open())
        {
            final List<CoreEquipmentNode> allDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
            // An empty list only prints a message and does not return; the sort and performReload
            // that follow then do nothing.
            if (allDefs.isEmpty())
            {
                stdout.println("No control programs found, nothing to rebuild");
            }
            // Orders definitions by descending instance count, so counts of 3, 10 and 0 are
            // rebuilt in the order 10, 3, 0. Each comparison recounts the instances of both nodes.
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
                    else
                        return 0;
                }
            });
            performReload(allDefs);
        }
    }

    private void rebuildEquipmentOrDeviceAtNode(CoreNode drvOrEquNode) throws CJException
    {
        // Only nodes in one of these two categories pass; the numbers are used as given.
        if (!drvOrEquNode.isInCategory(1048576) && !drvOrEquNode.isInCategory(8192))
        {
            stdout.println("Current location must be a driver or equipment node.");
            stdout.println(info.usage);
        }
        else
        {
            List<CoreEquipmentNode> eqDefs = new ArrayList<CoreEquipmentNode>();
            // The node's DEFINITION attribute is rebuilt rather than the node itself, so the
            // definition is what performReload receives.
            eqDefs.add((CoreEquipmentNode) drvOrEquNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION));
            performReload(eqDefs);
        }
    }

    private void rebuildEquipmentOrDeviceAtPath(String drvOrEquPath) throws CJException
    {
        try (final CoreDataSession session = CoreDataSession.open())
        {
            CoreNode equNode;
            // The path is evaluated from the session root. A path that cannot be resolved gets the
            // same message as a wrong node type.
            try {equNode = session.getRoot().evalToNode(drvOrEquPath);}
            catch (CoreExpressionException notFound)
            {
                stdout.println("Current location must be a driver or equipment node.");
                stdout.println(info.usage);
                return;
            }
            rebuildEquipmentOrDeviceAtNode(equNode);
        }
    }

    private void performReload(List<CoreEquipmentNode> eqDefs) throws CJException
    {
        // count is a float so that count / size divides in floating point. For example, the second
        // of three definitions gives 100 * (2 / 3), which prints as 66.67%.
        float count = 0.0f;
        for (CoreEquipmentNode eqDef : eqDefs)
        {
            count++;
            final float percentComplete = 100 * (count / eqDefs.size());
            // Each definition gets its own session and commit. An exception stops the loop, but
            // definitions committed earlier stay rebuilt.
            try (CoreDataSession session = CoreDataSession.open(1))
            {
                // The definition is mapped into the new session before it is changed, so the work
                // and the commit happen in that session.
                CoreEquipmentNode workEqDef = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqDef);
                stdout.print(CJIO.formatToLength("" + (int) count, 5, false) + " Rebuilding : " + CJIO.formatToLength(workEqDef.getReferenceName(), 30, true));
                // The instance count is read before rebuildDefinitionForUpgrade runs, and that
                // count is what the line reports.
                int instCount = CoreEquipmentNode.getEquipmentInstances(workEqDef).size();
                workEqDef.rebuildDefinitionForUpgrade();
                session.commit();
                stdout
                        .print(" " +
                                CJIO.formatToLength(new DecimalFormat("0.##").format(percentComplete) + "%", 7, false) +
                                " Complete. " +
                                CJIO.formatToLength("" + instCount, 5, false) + " instances.\r\n");
            }
        }
    }
}
