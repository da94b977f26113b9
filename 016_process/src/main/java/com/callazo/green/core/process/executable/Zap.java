/*
 * Implements the "zap" command, which resets the hardware device that holds a node; the node is
 * given as an argument or defaults to the current node. Devices in category 256 are cold- or
 * warm-started over a connection; if the device does not use Mpx access but supports downloads, it
 * is instead marked for a forced memory download. Devices in category 524288 are zapped through
 * their SGMP address. The command returns 0 after printing "Done", or 2 after a privilege failure
 * or a caught exception.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.NoOpProgressReporter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Zap extends CoreBuiltinBase
{
	/**
	 * Its usage text documents the two flags that builtinMain parses.
	 */
	public static final CoreProcInfo info;
	static
	{
		info = new CoreProcInfo();
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.userPriv = 251;
		info.description = "Resets a hardware device.";
		info.usage = "zap [-boot] [-main]       resets the device containing the current node.\r\n" +
				     "   -main     resets down to just main which deletes all programs\r\n" +
				     "   -boot     resets down to just boot which deletes main firmware as well";
	}

	public static final CoreProcInfo getProcInfo() { return info; }

	@Override
	public int builtinMain()
	{
		// The flags may come in either order, and both come before the optional node argument.
		boolean toMain = nextStringArgIs("-main");
		// The main flag is tested again after -boot. For "-boot -main", the first test is false,
		// -boot then matches, and the repeat test picks up -main.
		boolean toBoot = nextStringArgIs("-boot");
		if (!toMain)
			toMain = nextStringArgIs("-main");

		// If no node argument follows the flags, the current node is used.
		CoreNode node = nextNodeArg(currentNode);
		try
		{
			CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
			// The check runs before any connection is opened, and failing it returns 2.
			if (!device.hasViewPriv())
			{
				stderr.println("Access denied, no privilege to view");
				return 2;
			}

			// BACnet module
			if (device.isInCategory(256))
			{
				final Connection conn = ConnectionManager.connectTo(node).getConnection();

				BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(conn, device);

				// This cast is needed only to read the cold-start and warm-start passwords.
				CoreBACnetHWDevice bdevice = (CoreBACnetHWDevice)device;
				if (device.isAccessTypeMpx())
				{
					// On an Mpx device, either flag causes a cold start; -boot then also resets to
					// boot through the Mpx utility. With no flag, the device is warm-started.
					if (toMain || toBoot)
					{
						util.coldStartModule(device, bdevice.getColdStartPassword());
						if (toBoot)
							((MpxDeviceUtilities) util).resetToBoot(device);
					}
					else
						util.warmStartModule(device, bdevice.getWarmStartPassword());
				}
				else
				if (device.supportsDownloads())
				{
					// On a device that supports downloads, either flag (so -boot behaves like
					// -main here) sets the timestamp to "-1" and queues a MEMORY download, which
					// is committed in the device's session. No restart is sent in that case.
					if (toMain || toBoot)
					{
						device.setAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP,"-1");
						device.markForDownload(TaskSet.MEMORY);
						device.getSession().commit();
					}
					else
						util.warmStartModule(device, bdevice.getWarmStartPassword());
				}
			}
			else
			// Exec 6 device
			if (device.isInCategory(524288))
			{
				CmnetAddressInfo addr = new CmnetAddressInfo();
				// Fills addr with the device's SGMP address, which zapModule then targets.
				device.getSGMP(addr);

				Exec6DeviceUtilities util =
					new Exec6DeviceUtilities(ConnectionManager.connectTo(node).getConnection(),
					                                     new NoOpProgressReporter());

				util.zapModule(addr);
			}
		}
		catch (CJDataValueException e)
		{
			// The message ties this exception to the memory-download-timestamp attribute that is
			// set above.
			stderr.println("Invalid format for memory-download-timestamp.  Can't force firmware download.");
			return 2;
		}
		catch (CoreNotFoundException e)
		{
			stderr.println("can't find device for " + node);
			return 2;
		}
		catch (CoreDatabaseException e)
		{
			stderr.println("problem resetting " + node + " " + e);
			return 2;
		}
		catch (ConnectionException e)
		{
			stderr.println("problem resetting " + node + " " + e);
			return 2;
		}
		catch (DownloadTaskException e)
		{
			stderr.println("problem resetting " + node + " " + e);
			return 2;
		}

		// This line is also reached for devices that fall into neither category, or that are
		// neither Mpx nor download-capable, even though nothing was sent to them.
		stdout.println("Done with zap on "+ node);

		return 0;
	}


}
