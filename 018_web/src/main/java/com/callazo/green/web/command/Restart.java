/*
 * Restarts the application, or the whole machine, for operators holding a given functional
 * privilege, and reports the outcome in an HTML popup. A machine reboot runs only when
 * checkForMachineReboot finds the marker file. Otherwise a separate thread exits with the
 * shutdown-and-restart code, so execute returns without waiting for the exit. Operators without
 * the privilege get a refusal popup and result 2.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.File;

public class Restart extends AbstractCommand
{

    static ManualCommandGeneratorImpl cmdGenerator = ManualCommandGeneratorImpl.getInstance();
	
	@Override
	public int execute() throws Exception
	{
		ManualCommandContext thisContext = (ManualCommandContext) commandContext;
		PropertyResource pr = new PropertyResource(thisContext.session.getOperator().getUserLocale(), "StaticText");
		if (thisContext.session.getOperator().hasFunctionalPrivilege(213))
		{
			String returnMsg = pr.lookup("System_restart_started");
			// The message is switched before the reboot starts, but the popup is added only after
			// executeMachineReboot returns, because that call blocks on the process.
			if (checkForMachineReboot()) {
				returnMsg = pr.lookup("System_time_changed_reboot");
				executeMachineReboot();
			} else {
				new Thread(new Shutdown.ExitRunner(CoreApp.ExitCode.SHUTDOWN_AND_RESTART)).start();
			}
			thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #000060; color:white; text-align:center; font-size:25px;\">" +
					"<BR><BR>" + returnMsg + ".</BODY></HTML>')"));
			return 0;
		}
		else
		{
			thisContext.list.addItem(new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #800000; color:white; text-align:center; font-size:25px;\">" +
					"<BR><BR>" + pr.lookup("Not_authorized_to_restart") + ".</BODY></HTML>')"));
			return 2;
		}
	}

    /**
     * True only when CJProduct.isAOpen holds and /tmp/reboot.info exists; the file is only tested
     * for existence, not read or removed.
     */
    private boolean checkForMachineReboot()
    {
        if (!CJProduct.isAOpen())
            return false;

        File rebootFile = new File("/tmp/reboot.info");
        return rebootFile.exists();
    }

    private void executeMachineReboot() throws Exception
    {
        MonitoredLauncher.pumpProcessAndBlock(Runtime.getRuntime().exec("reboot"), null, null);
    }
    
}
