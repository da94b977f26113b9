/*
 * Implements the devicecache command, which inspects DeviceAndObjectCache. With no argument it
 * prints each line from displayCache, clear resets the cache, finddev prints a device path, and
 * findobj prints the object node found through the current node's session. Device ids get the
 * prefix "8:" before lookup, and an unrecognized argument prints nothing.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class devicecache extends CoreBuiltinBase{
	private final static CJTrace trace=new CJTrace(devicecache.class);

	public final static CoreProcInfo info=new CoreProcInfo();

	static {
		info.userType=CoreProcInfo.USERTYPE_NORMAL;
		info.helpType=CoreProcInfo.HELPTYPE_UNCOMMON;
		info.userPriv=252;
		info.description="Displays the device and object cache.";
		info.usage=
			"devicecache .... displays the current device cache in memory.\r\n"+
			"devicecache clear ........ clears the device cache in memory.\r\n"+
			"devicecache finddev <devid> ............... finds the device.\r\n"+
			"devicecache findobj <devid> <objtype:objinst> .. find object.\r\n"
			;
	}

	public static final CoreProcInfo getProcInfo() { return(info); }

	/**
	 * Any exception, including a NullPointerException if findObjectNode yields null, is traced
	 * when general tracing is on and reported on stderr; the method always returns 0.
	 */
	public int builtinMain() {
		try {
			String arg=(nextStringArg("")).toLowerCase();
			if (arg.equals("")) {
				List<String> mylist = DeviceAndObjectCache.displayCache();
				for (String tmp:mylist) {
					stdout.println(tmp);
				}
				stdout.println("done");
			}
			else if (arg.equals("clear")) {
				DeviceAndObjectCache.resetCache();
				stdout.println ("Device and object cache has been reset.");
			}
			else if (arg.equals("finddev")) {
				stdout.println(DeviceAndObjectCache.findDevicePath("8:"+nextStringArg("")));
			}
			else if (arg.equals("findobj")) {
				// Takes the device id and then the object as type:instance, in the order the usage
				// text gives.
				stdout.println(DeviceAndObjectCache.findObjectNode(getCurrentNode().getSession(), "8:"+nextStringArg(""), nextStringArg("")).toString());
			}
		}
		catch(Exception e)
		{
			if(trace.general)
				trace.error("Invoke failed.",e);
			stderr.println("Invoke failed: "+e.getMessage());
		}
        return(0);
    }
}
