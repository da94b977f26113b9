/*
 * Implements checklimits. With no argument it prints the system device limit from
 * Feature.SystemDeviceLimit and the device count that SystemLimits.check reports for the
 * "#bacnetip" network. With "ccn" it lists the CCN device addresses under each integrator returned
 * by CoreCcnGroup and prints a grand total; any other argument does nothing. Each mode opens its
 * own CoreDataSession and closes it in a finally block.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.IvuIntegrator;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.HashSet;
import java.util.List;

/**
 * Checks system limits.
 *
 */
public class Checklimits extends CoreBuiltinBase 
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    static
    {
            info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
            info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
            info.description = "Checks limits for iVu system";
            info.usage = "checklimits ccn................... counts Ccn devices for every Ccn Device Manager and for the whole system \r\n";
    }

	@Override
	public int builtinMain()
	{
		String subcommand = nextStringArg("");
		if (subcommand.trim().length() == 0){
        	showSystemDeviceCount();
        	return 0;
		}
		
		// The subcommand is matched without regard to case, and unknown subcommands still return
		// 0.
		if (subcommand.equalsIgnoreCase("ccn")){
			showCcnDeviceLimits();
		}
		return 0;
	}

	
	private void showCcnDeviceLimits() {
		CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            List<CoreBACnetHWDevice> integrators = CoreCcnGroup.getIntegrators(cds);
            int totalCount = 0;
            for (CoreBACnetHWDevice deviceManager : integrators) {
            	try{
	                // A failure for one device manager is reported and the loop continues, so the
	                // total printed afterwards leaves out that manager's devices.
	                IvuIntegrator integrator = new IvuIntegrator(deviceManager);
	                HashSet<CcnAddress> addressSet = integrator.getCcnDevicesForDeviceManager(cds);
	                // Addresses come in a HashSet, so each address counts once per manager, but
	                // the total simply sums the sets, so an address under two managers counts
	                // twice.
	                totalCount+= addressSet.size();
	                stdout.println("*****************************************************************");
	                stdout.println(addressSet.size() + " Ccn Devices under Device Manager " + integrator.getCcnAddress() + " " + deviceManager.getPath() );
	                printAddresses(addressSet);
            	} catch (CJException e1) {
            		stderr.println("Failed to count Ccn Devices for CCN Device Manager " + deviceManager.getPath());
            	}            	
            }
            stdout.println("*****************************************************************");
            stdout.println(totalCount + " Ccn Devices total.");

        }
        catch (CoreDatabaseException e)
        {
            // On a database failure, the stack trace is printed and no total is shown, and the
            // finally block still closes the session if it was opened.
            e.printStackTrace();
            return;
        }
        finally {
            if (cds != null)
                cds.close();
        }		
	}

	/**
	 * Numbering starts at 1 and follows the HashSet's iteration order, so the listing is not
	 * sorted by address.
	 */
	private void printAddresses(HashSet<CcnAddress> addresses) {
		int i=0;
		for (CcnAddress addr: addresses){
			stdout.println((i+1) + ". "  + addr);
			i= i+1;
		}
	}

	//Count of all devices in the system
    private void showSystemDeviceCount(){
    	CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
        	// The limit is printed before counting, so it still appears if the count then fails
        	// and the failure message goes to stderr.
        	int systemDeviceLimit = Feature.SystemDeviceLimit.intValue();
        	stdout.println("System limit for Devices " + systemDeviceLimit);
        	countAllDevices(session);
        } catch (CJException e) {
        	stderr.println("Failed to get device count: " + e.getMessage());
        } finally {
            if (session != null)
                session.close();
        }
    }

    private void countAllDevices(CoreDataSession session) throws CoreNotFoundException{
    	// The node looked up by "#bacnetip" is cast to CoreNetwork, and the count printed is the
    	// one SystemLimits.check reports for it.
    	CoreNetwork bacnetIPnetwork =(CoreNetwork) session.getNode("#bacnetip");
    	SystemLimitsCheckResult check = SystemLimits.check(bacnetIPnetwork);
		stdout.println("Device Count is " + check.getSystemLimitCheck().getCount());
    }

}
