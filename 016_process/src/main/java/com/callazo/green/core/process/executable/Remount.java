/*
 * Reloads the data behind a mount point. The path argument, which defaults to ".", is resolved
 * from the current node and mapped into the root session as a RootNode. That node is then
 * re-mounted with the value of its own MOUNT attribute. Any failure, including a node that is not
 * a RootNode, prints a stack trace and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Remount extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Reloads the data for a given mount point.";
    }


    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            String path = nextStringArg(".");
            CoreNode reloadNode = currentNode.evalToNode(path);
            final RootNode rootReloadNode = (RootNode)CoreDataSession.getRootSession().getCorrespondingCoreNode(reloadNode);
            rootReloadNode.temporarilyReMount(rootReloadNode.getAttribute(CoreNode.MOUNT));
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace(stdout);
            return 2;
        }
    }
}
