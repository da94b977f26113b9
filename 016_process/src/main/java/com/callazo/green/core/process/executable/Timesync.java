/*
 * Implements a builtin that time-syncs the devices under the shell's current node through
 * TimeSyncService, optionally forcing it with "-force". When the product supports CCN and the
 * server settings enable it for the node's session, a CCN broadcast time sync follows. Any failure
 * prints to stderr and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.ui.UserSession;

/**
 * The main entrypoint for the timesync command
 */
public class Timesync extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        /*
         * following flag sets the privilege bitmask required to access the shell command.
         */
        info.userPriv = 0xD3;
        info.description =   "Sends timesync request to all devices under the current location\r\n"
                            +"on network tree. Note: For CMnet networks, executing a timesync on a device\r\n"
                            +"sends timesync requests to its gateway, and all the devices under that gateway.";
        info.usage = "timesync .................... Executes timesync from current location\r\n"
                   + "timesync -force ............. Forces timesync (if site has disabled timesync)\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // Only the first argument is examined; with no argument it is null, and anything other
        // than "-force" is ignored.
        String forceTimesync = nextStringArg(null);
        boolean force = false;
        if((forceTimesync != null) && forceTimesync.equals("-force"))
        {
            force = true;
        }

        UserSession uSession = getUser();
        try
        {
            // Either exception returns 2 before the CCN step, so the broadcast runs only after a
            // successful device timesync.
            TimeSyncService.execTimeSync(uSession, currentNode, force);
        }
        catch(TimeSyncService.TimeSyncException e)
        {
            stderr.println(e.getMessage());
            return 2;
        }
        catch(CoreNotFoundException e)
        {
            String msg = "Unable to timesync " + currentNode.getFullPath() + " : " + e.getMessage();
            stderr.println(msg);
            return 2;
        }

        // A broadcast failure returns 2 even though the device timesync above has already been
        // sent.
        if (CoreProduct.doesCcnProtocol() && ServerSettings.isUseCcn(currentNode.getSession()))
            try
            {
                SetupTreeHelper.sendCCNBroadcastTypeSync(currentNode.getSession());
            }
            catch(CJException e)
            {
                String msg = "Unable to timesync ccn " + currentNode.getFullPath() + " : " + e.getMessage();
                stderr.println(msg);
                return 2;
            }
        return 0;
    }

}
