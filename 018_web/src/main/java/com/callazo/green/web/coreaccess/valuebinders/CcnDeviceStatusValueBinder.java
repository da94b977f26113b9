package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * Reports the status of a CCN device: rescan needed, downloading, on the download list or its field status.
 */
public class CcnDeviceStatusValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
	private final static CJTrace trace = new CJTrace(CcnDeviceStatusValueBinder.class);

	private CoreNode node = null;

	private CoreNode gatewayDevice = null;
	private CoreHWDevice ccnDevice = null;

	/**
	 * The first getValue call returns null without checking anything, so the first poll reports no
	 * status.
	 */
	private boolean firstTimeThru = true;

	public CcnDeviceStatusValueBinder(CoreNode node)
	{
		this.node = node;
		// Any CJException leaves gatewayDevice and ccnDevice null, and getValue then skips the
		// rescan and onlist checks.
		try
		{
			gatewayDevice = CcnGatewaySettings.findCcnGatewayInBNet(node.getSession());

			if (node.getNodeType() == 207)
			{
				ccnDevice = (CoreHWDevice) node.findMyControlDevice();
			}
			else
			{
				ccnDevice = (CoreHWDevice) node.findMyControlDevice();
			}
		}
		catch (CJException e)
		{}
	}

	public void setupAssociation(Association assoc)
	{
        assoc.setWritable();
	}

	public boolean hasChanged(Association assoc, boolean pollForUpdates)
	{
		try
		{
			String value = getValue(assoc);
			String lastValue = ((SingleValuedAssociation)assoc).getLastValue();
			// Null on both sides is no change, and a null value against a non-null last value
			// counts as changed.
			if (value == null && lastValue == null)
			{
				return false;
			}
			else if (value == null)
			{
				return true;
			}
			return !value.equals(lastValue);
		}
		catch (CoreExpressionException e)
		{
			// A failed expression is reported as unchanged.
			return false ;
		}
	}

	public void setValue(Association assoc, String value) throws CJException
	{
		assoc.setValue(value);
	}

	/**
	 * Result is null, "needsRescan", "downloading", "onlist" or the field status as a decimal
	 * string. Downloading overrides onlist, and both override needsRescan.
	 */
	public String getValue(Association assoc) throws CoreExpressionException
	{
		String message = "";

		if (firstTimeThru)
		{
			firstTimeThru = false;
			return null;
		}

		if (ccnDevice instanceof CoreCcnHWDevice && ((CoreCcnHWDevice)ccnDevice).isMarkedForDiscovery())
		{
			message = "needsRescan";
		}

		//a missing or good field status with no rescan pending means all is well
		FieldStatus status = null;
		try
		{
			// A CoreNotFoundException leaves status null and falls through to the download checks.
			status = node.getFieldStatus();
			if (message.equals("") && (status == null || status.equals(FieldStatus.GOOD) || status.equals(FieldStatus.CONNECTION_GOOD)))
			{
				return null; //if good status then nothing more to check
			}
		}
		catch (CoreNotFoundException e)
		{}

		//these override the messages above:
		//	downloading: a network download is in progress
		//	onlist: the gateway device is in a memory download task that has not failed

		if (new NetworkStatus().isAnythingBusy())
		{
			message = "downloading";
		}
		// Once downloading is set the gateway task is not looked up, so downloading always wins
		// over onlist.
		if (!message.equals("downloading") && gatewayDevice != null)
		{
			try
			{
			NetworkTask task = new NetworkStatus().getTaskFor(gatewayDevice);
			// Only a memory task set that has not failed counts. A NetworkTaskNotFoundException
			// leaves the message unchanged.
			if (!task.getWaitState().isFailure() && task.getTaskSet().isMemory())
			{
				//get task for Gateway Device checking if gateway device is in download list
				message = "onlist";
			}
			}
			catch (NetworkTaskNotFoundException e)
			{
				//ok
			}

		}

		if (!message.equals(""))
		{
			return message;
		}
		
		// Message is empty here, so status can only be null if getFieldStatus threw
		// CoreNotFoundException.
		if (status == null)
		{
			return null;
		}
		return Integer.toString(status.intValue());
	}

}
