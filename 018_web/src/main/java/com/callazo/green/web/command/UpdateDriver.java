package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.List;

/**
 * This class provides a command implementation that will update device drivers
 * within the system.  The command allows for updating a single device, the
 * devices in its network, or all the devices using its driver. The
 * default if no options are provided will be to update the single device.
 * 
 */
public class UpdateDriver extends AbstractCommand {

	/**
	 * Set at the start of each execute from the operator's locale. Every helper below reads it, so
	 * the helpers must only run after that assignment.
	 */
	private PropertyResource pr;

	@Override
	public int execute() throws Exception {
		// Failure code unless a successful update branch replaces it.
		int retVal = 2;
		ManualCommandContext thisContext = (ManualCommandContext) commandContext;

		// Make sure we have privileges to update.
		boolean hasPriv = thisContext.session.getOperator()
				.hasFunctionalPrivilege(214);
		this.pr = new PropertyResource(thisContext.session.getOperator()
				.getUserLocale(), "StaticText");
		// The privilege check comes before any node access, so an unauthorised user never reaches
		// the device cast.
		if (!hasPriv) {
			retVal = generateFailureMessage(thisContext,
					pr.lookup("Not_authorized_to_update"));
		} else {

			// Get the node we are currently working on.
			// It must be a device, which we do a cast to make it easier to work
			// with.
			boolean isDevice = thisContext.node
					.isInCategory(4096);
			// The category check guards the CoreHWDevice cast below; other nodes fail with a
			// message instead of a ClassCastException.
			if (!isDevice) {
				retVal = generateFailureMessage(thisContext,
						pr.lookup("Cannot_update_drivers_from"));
			} else {
				CoreHWDevice deviceNode = (CoreHWDevice) thisContext.node;

				// Gather the device driver information about the node.
				CoreEquipmentNode driverNode = deviceNode.getDriver();
				String originalDriver = driverNode.getDefinitionName();
				String newDriver = deviceNode.getLatestDriverDefinition();

				// Only process if the latest driver is found in the system.
				if (newDriver != null) {
					// Get the arguments from the command line.
					String action = (thisContext.args != null && thisContext.args.length() > 0) ? thisContext.args
							.trim()
							: "";

					// Process based on the action, driver, peer devices, or all
					// devices.  If the command line did not contain any 
					// options, only the selected device will be updated.
					if ("".equals(action)) {
						// Whitespace-only args land here because they trim to empty, so only the
						// selected device is updated.
						retVal = updateSingleDriver(thisContext, deviceNode,
								originalDriver, newDriver);
					} else if ("net".equals(action)) {
						retVal = updatePeerDrivers(thisContext, deviceNode,
								originalDriver, newDriver);
					} else if ("all".equals(action)) {
						retVal = updateAllDrivers(thisContext, deviceNode,
								originalDriver, newDriver);
					} else {
						// Option words are case-sensitive, so "NET" or "All" fail here without
						// touching any driver.
						retVal = generateFailureMessage(thisContext,
								pr.lookup("Invalid_option_for_updating"));
					}
				} else {
					retVal = generateFailureMessage(thisContext,
							pr.lookup("Latest_driver_not_found"));
				}

			}
		}
		return retVal;
	}

	// Update the single driver selected.
	private int updateSingleDriver(ManualCommandContext thisContext,
			CoreHWDevice deviceNode, String originalDriver, String newDriver)
			throws CJException {
		String subMsg = null;
		// Only the selected device's driver name is compared. If it is already the latest, nothing
		// is replaced and the result is still reported as success.
		if (originalDriver.equals(newDriver)) {
			subMsg = pr.lookup("Single_driver_current", newDriver);
		} else {
			subMsg = pr.lookup("Single_driver_updated", newDriver);
			// Audit info is set on the helper before the replacement so the change is recorded
			// against the operator.
			DeviceNodeHelper helper = new DeviceNodeHelper(deviceNode);
			helper.setAuditlogInfo(thisContext.wbs.getOperator(),
					"Updating driver", null);
			helper.replaceDriver(newDriver);
		}
		return generateSuccessMessage(thisContext, subMsg);
	}

	// Function provides methods to update all the 
	// peer devices.  Peer drivers are determined by the current
	// selected device.
	private int updatePeerDrivers(ManualCommandContext thisContext,
			CoreHWDevice deviceNode, String originalDriver, String newDriver)
			throws CJException {
		String subMsg = null;
		// If the selected device is current, no peer device is checked or updated, even if a peer
		// still has an older driver.
		if (originalDriver.equals(newDriver)) {
			subMsg = pr.lookup("Network_drivers_current", newDriver);
		} else {
			subMsg = pr.lookup("Network_drivers_updated", newDriver);
			DeviceNodeHelper helper = new DeviceNodeHelper(deviceNode);
			helper.setAuditlogInfo(thisContext.wbs.getOperator(),
					"Updating drivers in network", null);
			List<CoreHWDevice> devices = helper.findDevicesWithMyDriverInNetwork();
			helper.replaceDrivers(devices, newDriver);
		}
		return generateSuccessMessage(thisContext, subMsg);
	}

	// This provides the methods to update all the devices
	// using the selected device's driver.
	private int updateAllDrivers(ManualCommandContext thisContext,
			CoreHWDevice deviceNode, String originalDriver, String newDriver)
			throws CJException {
		String subMsg = null;
		if (originalDriver.equals(newDriver)) {
			subMsg = pr.lookup("All_drivers_current", newDriver);
		} else {
			subMsg = pr.lookup("All_drivers_updated", newDriver);
			DeviceNodeHelper helper = new DeviceNodeHelper(deviceNode);
			helper.setAuditlogInfo(thisContext.wbs.getOperator(),
					"Updating all drivers", null);
			List<CoreHWDevice> devices = helper.findDevicesWithMyDriver();
			helper.replaceDrivers(devices, newDriver);
		}
		return generateSuccessMessage(thisContext, subMsg);
	}

	// Assembles the return message to the user and returns
	// with a success command code.
	private int generateSuccessMessage(ManualCommandContext thisContext,
			String subMsg) {
		// The localized heading is followed directly by the detail text; no separator is added
		// here.
		StringBuffer buff = new StringBuffer(pr.lookup("Update_Complete"));
		addMessage(thisContext, subMsg, buff);
		return 0;
	}

	// Adds the command specific message to the return message.
	private void addMessage(ManualCommandContext thisContext, String subMsg,
			StringBuffer buff) {
		buff.append(subMsg);
		// The whole message, trailing line break included, goes through CJIO.js before being
		// placed inside the double-quoted popup call.
		thisContext.list.addItem(new JscriptSimple("top.popup(\""
				+ CJIO.js(buff.toString() + "\n\r") + "\")"));
	}

	// Assembles the return message to the user and returns
	// with a failure command code.
	private int generateFailureMessage(ManualCommandContext thisContext,
			String subMsg) {
		StringBuffer buff = new StringBuffer(pr.lookup("Update_Failed"));
		addMessage(thisContext, subMsg, buff);
		return 2;
	}
}
