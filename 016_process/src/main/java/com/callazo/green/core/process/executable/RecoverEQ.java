/*
 * Recovers orphaned equipment and area nodes by moving them under a newly created recovery area,
 * and deletes orphaned trees whose reference names match two known action names. The findbad
 * option only lists orphan dbids and works in any mode. The fixall option fixes every orphan the
 * database reports, and no option fixes the current node; both of these require design mode.
 * fixDbids makes the changes in one session with a single commit, and builtinMain rolls back the
 * core database if anything throws.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Recovers orphaned equipment and areas.
 */
public class RecoverEQ extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(RecoverEQ.class);
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Recover orphaned EQU or AREA. Must be run in DESIGN mode.\r\n" +
                "If not using fixall, use gotodbid <dbid> first.";
        info.usage = "recovereq\r\nrecovereq findbad\r\nrecovereq fixall\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * all means the dbids come from the database's orphan list rather than from the current node;
     * fix means the data is changed. findbad sets all only, and fixall sets both.
     */
    public int builtinMain()
    {
        boolean all = false;
        boolean fix = false;

        final boolean isInDesignMode = CoreApp.isInDesignMode();
        int retval = 0;
        try
        {
            final String option = nextStringArg("").toLowerCase();
            if (option.equals("findbad"))
            {
                all = true;
            }
            else
            {
                // The design-mode check is skipped only for findbad. In that case the command
                // prints a message and returns 0.
                if (!isInDesignMode)
                {
                    stdout.println("This command can only be run in DESIGN mode.");
                    return retval;
                }
                if (option.equals("fixall"))
                {
                    all = true;
                    fix = true;
                }
                else if (option.equals(""))
                {
                    fix = true;
                }
                else
                    return usageError();
            }

            final StringBuilder buf = new StringBuilder();
            final List<Long> dbids;
            if (all)
            {
                dbids = CoreDatabaseServer.getCoreDB().getOrphanedChildrenDbids();
                // A null or empty orphan list prints a message and returns 0 before anything is
                // changed.
                if (dbids == null || dbids.size() == 0)
                {
                    stdout.println("No orphaned equipment found.");
                    return retval;
                }

                buf.append((fix ? "Fixed" : "Orphaned") + " equipment dbids: ");

                // The prefix is empty before the first dbid and ", " afterwards, which produces
                // text such as "Orphaned equipment dbids: 12, 15".
                String prefix = "";
                for (Long dbid : dbids)
                {
                    buf.append(prefix + dbid);
                    prefix = ", ";
                }
            }
            else
            {
                // Without fixall, the single target is the current node, which is why the
                // description says to run gotodbid first.
                long currentDbid = getCurrentNode().getDbid();
                dbids = new ArrayList<Long>();
                dbids.add(currentDbid);
                buf.append("Fixed equipment dbid: ").append(currentDbid);
            }

            if (fix)
            {
                // fixDbids either returns 0 or throws, so the summary is printed whenever no
                // exception occurs.
                retval = fixDbids(dbids);
                buf.append(". Some changes will take effect on restart.");
            }

            if (retval == 0)
                stdout.println(buf.toString());
        }
        catch (Exception e)
        {
            stderr.println("Invoke failed. Error: " + e);
            // Any failure, including a parse or lookup failure before fixing starts, rolls back
            // the core database and returns 2.
            CoreDatabaseServer.getCoreDB().rollback();
            retval = 2;
        }
        return retval;
    }

    private int fixDbids(final List<Long> dbids) throws Exception
    {
        CoreDataSession session = null;
        try
        {
            // Orphans whose reference name is one of these two values are deleted with their whole
            // subtree instead of being moved.
            final List<String> refsToDelete = new ArrayList<String>();
            refsToDelete.add(RefName.ACTIONS.toString());
            refsToDelete.add(RefName.DEFAULT_ACTIONS_VIEWS.toString());

            session = CoreDataSession.open(1);
            final CoreNode geoRoot = session.getSystemLocation();
            // The recovery area is cloned from the new_area template under the system location,
            // using a unique reference name based on "recover_area". It is created before the loop
            // knows whether any node needs it, and it is deleted again below if none does.
            final CoreNode newParent = session.getExpectedNode("/defs/core/new_area").clone(geoRoot, geoRoot.makeUniqueRefName("recover_area"));
            newParent.setDisplayName("RecoverEQ Area");

            boolean deleteParent = true;
            for (Long dbid : dbids)
            {
                final CoreNode orphan = session.getNode(dbid);
                final String referenceName = orphan.getReferenceName();
                final short nodeType = orphan.getNodeType();
                // The node type is compared with 9 and with category 2105344 as given. A match
                // makes the node move to the recovery area.
                final boolean recover = nodeType == 9 || NodeType.isInCategory(nodeType, 2105344);

                if (recover)
                {
                    ((BaseNode)orphan).setParentForOrphanNode(newParent);
                    deleteParent = false;
                }
                else if (refsToDelete.contains(referenceName))
                    deleteOrphanTree(orphan);
                else
                {
                    // Any other orphan is left where it is and is only reported.
                    stdout.println("Ignoring unexpected orphan: dbid="+dbid+" "+ NodeType.toString(nodeType)+" ref="+referenceName);
                }
            }

            // deleteParent stays true only when no orphan was moved, so an unused recovery area is
            // not committed.
            if (deleteParent)
                newParent.delete();

            session.commit();
        }
        finally
        {
            // The session is closed even when an exception escapes, and that exception propagates
            // to builtinMain's handler.
            if (session != null)
                session.close();
        }
        return 0;
    }

    /**
     * Deletes depth first: every child subtree is removed before its parent node.
     */
    private void deleteOrphanTree(final CoreNode orphan) throws DatabaseException
    {
        final List<CoreNode> children = orphan.getChildren();

        for (CoreNode child : children)
            deleteOrphanTree(child);

        CoreDatabaseServer.getCoreDB().deleteNode(orphan);
    }

}
