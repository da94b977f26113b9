/*
 * Walks the tree below the current node, sets the notification recipient through InstanceOverride
 * on nodes of two node types, and prints each node it changes. builtinMain returns 2 without
 * walking when the auto-manage option is off. It returns 1 when ncsquirt reports that the walk
 * threw. Other exceptions are printed and, like success, return 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * Flood this command out from a starting node and set the notification recipient
 * on the matching nodes below it.
 */
public class updatenc extends CoreBuiltinBase
{
    private static final CJTrace	trace	= new CJTrace(updatenc.class);	// trace facility
  
	public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() {
		return info;
	}

	static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description  ="Update notification classes from here down.";
        info.usage = "udpatenc ............. sets notification class 1 with current parameters\r\n";
    }

	@Override
	public int builtinMain()
	{
		try
		{
            // The walk runs only when the auto-manage setting is on.
            if(!InstanceOverride.getAutoManageNC1()) {
                stderr.println("We cannot update the notification class nc1 automatically because the 'auto manage nc1' option is turned off.");
                return 2;
            }
            ncsquirt();
            if(walkFailed)
                return 1;
		}
		catch(Exception e)
		{
			if(trace.general)
				trace.error("Invoke failed.", e);
			stderr.println("Invoke failed: " + e);
		}
		return 0;
	}

    /**
     * Set by ncsquirt when the walk throws; builtinMain reads it right after the call to pick exit
     * code 1.
     */
    private boolean walkFailed;

    private void ncsquirt() {
        TreeWalker walker = new TreeWalker()
        {
            @Override
            protected void process(CoreNode node) throws Exception {
                // node types 204 and 233 get the notification recipient set
                if(node.getNodeType() == 204 || node.getNodeType() == 233) {
                    InstanceOverride.setNotificationRecipient(node);
                    stdout.println("Notification class set for " + node);
                }
                // do not descend below nodes in category 8192
                if(!node.isInCategory(8192))
                    walkChildrenList(node.getChildren());
            }
        };
        try {
            // The walk starts at the current node itself, so that node is checked and can be
            // updated too.
            walker.start(getCurrentNode());
        }
        catch (Exception ex) {
            stderr.println(ex.getMessage());
            walkFailed = true;
        }
    }

}
