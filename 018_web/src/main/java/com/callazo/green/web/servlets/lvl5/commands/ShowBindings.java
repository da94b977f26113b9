/*
 * Builds a plain-text diagnostic of a BACnet device's address bindings and alarm recipients and
 * shows it in a browser popup. execute reads the binding list, falling back to paged ranged reads
 * when the device cannot segment, and labels each entry against the local server IDs and the
 * database. For MPX devices it checks the Notification Class 1 recipient against the bindings and
 * the instance-override settings. It then lists the device's other alarm recipients, skipping the
 * NC1 one. The NC1 string links these steps: empty means no recipient, text containing DEV is
 * parsed as a device instance, anything else is a net:mac address.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.ObjectUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShowBindings extends AbstractCommand
{

    /**
     * Builds one line per binding in map order: 'id --> address', then a tab and a label. The
     * system device gets the product name and the event-recipient device gets a warning; any other
     * device gets its database name and path, or a not-in-database note.
     */
    private String generateBindingText(Map<String, BACnetAddress> bindings, int wcAlarmDevId, int wcDevId, CoreDataSession session)
    {
    	String result = "";
    	for (String devId : bindings.keySet())
    	{
    		BACnetAddress addr = bindings.get(devId);
    		result += devId + " --> " + addr.toString(MediaType.UNKNOWN);
    		// Keys are display strings; they are parsed to ints to compare with the objids built
    		// in execute, then turned back into the normalized string form for the cache lookup.
    		int devIdVal = BACnet.stringToInt(devId);
    		if (devIdVal == wcAlarmDevId)
    		{
    			result += "\t" + CJProduct.getDistProductName();

    		} else	if (devIdVal == wcDevId)
    		{
    			result += "\t*** Local Server, NOT BACnet Alarm Recipient Instance";
    		}
    		else
    		{
    			String normalizedDevId = BACnet.intToString(devIdVal);
    			try
    			{
    				CoreNode devNode = DeviceAndObjectCache.findDeviceNode(session, normalizedDevId);
    				result += "\t" + devNode.getDisplayName() + " (" + devNode.getPath() + ")";
    			}
    			catch(CoreNotFoundException e)
    			{
    				result += "\t*** not in database";
    			}
    		}
    		result += "\r\n";
    	}

		return result;
	}


	/**
	 * Returns '' for a non-BACnet device, a recipient list with no member child, or any
	 * CJException. Otherwise it returns the member/recipient entry as a device display string when
	 * its value is "0", or else as net:mac.
	 */
	private String getNC1Recipient(CoreHWDevice device)
    {
    	String result = "";
    	try
    	{
    		if (false == device instanceof CoreBACnetHWDevice)
    		{
    			return result;
    		}
    		
    		CoreNode recipientList = ((CoreBACnetHWDevice)device).findMyRecipientList();

    		if (recipientList.hasChild("member"))
    		{
        		CoreNode recipient = recipientList.evalToNode("member/recipient");

        		if ("0".equals(recipient.getValueString()))
    			{
    				String nc1Dev = recipient.getChild("device").getValueString();
        			result = BACnet.intToDisplayString(BACnet.stringToInt(nc1Dev));
    			}
        		else
        		{
        			CoreNode addrNode = recipient.getChild("address");
        			String net = addrNode.getChild("net").getValueString();
        			byte[] macBytes = ((CoreOctetStringNode)addrNode.getChild("addr")).getValue();
        			result = net + ":" + CJCommUtility.createMacAddressString(macBytes, MediaType.UNKNOWN, 0xBAC0);
        		}
    		}

    	}
    	catch (CJException ncie)
    	{
    		// ignore, no recipient
    	}
    	return result;
    }

    /**
     * Compares the NC1 result with where the instance-override settings say alarms should go, and
     * adds a warning line when they differ. Separately, it adds a note whenever auto-manage NC1 is
     * off. Lookup failures are swallowed, and the text built so far is returned.
     */
    private String checkInstanceOverrideStatus(CoreNode site, String nc1Result)
    {
    	String result = "";
        int nc1DevId = -1;

        if (nc1Result.contains("DEV"))
        {
            nc1DevId = BACnet.stringToInt(nc1Result);
        }

    	try
    	{
    		if(Feature.InstanceOverrides.isSupported())
    		{
    			if (InstanceOverride.getAutoManageNC1())
    			{
    				InstanceOverride.NotificationObject notObj = InstanceOverride.getSiteNotificationObject(site);

    				if (notObj.byDevice)
    				{
    					// Builds a full device objid from the instance so it compares with the int
    					// parsed from nc1Result, which stays -1 for an address-form result.
    					int notInst = BACnet.makeObjid(8, notObj.instance);

    					if (notInst != nc1DevId)
    					{
    						result += "\r\n*** Alarms should be delivered to DEV:" + notObj.instance;
    					}
    				}
    				else
    				{
    					byte[] notBytes = BACnet.parseMacAddressString(notObj.address, MediaType.BACNET_IP);
    					// Formats the expected address as net:mac with the same
    					// createMacAddressString arguments getNC1Recipient uses, so a plain string
    					// comparison is enough.
    					String shouldBe = notObj.network + ":" + CJCommUtility.createMacAddressString(notBytes, MediaType.UNKNOWN, 0xBAC0);
    					if (nc1Result == null || !nc1Result.equals(shouldBe))
    					{
    						result += "\r\n*** Alarms should be delivered to " + shouldBe;
    					}
    				}
    			}
    		}
    		// This check sits outside the feature test, so the note appears even where instance
    		// overrides are not supported.
    		if (!InstanceOverride.getAutoManageNC1())
    		{
    			result += "\r\n*** Auto Manage Notification Class 1 is turned off ***";
    		}
    	}
    	catch(CoreNotFoundException ex)
    	{
    		// ignore
    	}
    	catch (CJException e)
    	{
    		// Unexpected exception, ignore
    	}
    	return result;
    }

	/**
	 * A device-form NC1 is looked up by its display string, the same form getBindingList uses for
	 * keys. An address-form NC1 needs no binding check and is reported as a MAC target.
	 */
	public String checkAlarmRecipientStatus(String nc1Result, Map<String, BACnetAddress> bindings) 
	{
		String result = "";
		int nc1DevId = -1;

    	// First look for first entry in notification class 1 and
    	// see if it's bound
    	if ( nc1Result.contains("DEV") )
    	{
    		nc1DevId = BACnet.stringToInt(nc1Result);
    	}
    	if (nc1DevId != -1) 
    	{
			if (!bindings.containsKey(nc1Result)) 
			{
				result += "\r\n*** No binding for current event recipient " + BACnet.intToDisplayString(nc1DevId)
                        + "\r\n*** Will not be able to deliver alarms/trend notifications";
			}
			else 
			{
				result += "\r\n" + "Alarms will be sent to " + BACnet.intToDisplayString(nc1DevId);
			}
		} 
    	else 
    	{
			result += "\r\n" + "Alarms will be sent to MAC address " + nc1Result;
		}
		
		return result;
	}

	/**
	 * Uses getBACnetSystemNetworkNumber as a probe: a connection that throws
	 * UnsupportedOperationException is turned into a CJException, which execute shows as the error
	 * text.
	 */
	private void checkBACnetConnectionType(Connection conn) throws CJException 
	{

        try {
            conn.getBACnetSystemNetworkNumber();
        } catch (UnsupportedOperationException ex) {
            throw new CJException("This device is not using a BACnet connection");
        }
	}

	/**
	 * Lists the alarm recipients defined in the device, leaving out the NC1 recipient.
	 *
	 * @param device the HW device
	 * @param nc1Result the destination Instance or subnet:mac needed to prevent duplicate from displaying
	 * @return a textual String representation of all recipient entries
	 * @throws CJException if needed
	 */
	private String getRemainingAlarmRecipients(CoreHWDevice device, String nc1Result) throws CJException 
	{

		String result = "";

		// Each helper opens its own connection through ConnectionManager and checks it is BACnet
		// before reading.
		Connection connection = ConnectionManager.connectTo(device).getConnection();

		checkBACnetConnectionType(connection);

		String devId = device.getDeviceId();

		List<ObjectUtility.AlarmRecipients> lalmr = ObjectUtility.getAlarmRecipients(connection, devId);

		for(ObjectUtility.AlarmRecipients almr : lalmr)
		{
			// Entries whose device id equals nc1Result exactly are left out so the NC1 recipient
			// is not listed twice; with an empty nc1Result only an empty id would be skipped.
			if (!almr.getDeviceId().equals(nc1Result))
			{
				result += "\tNotification Class: " + almr.getNotificationInstance() + " --> " +  almr.getRecipient() + "\r\n";
			}
		}

		return result;
	}

	@Override
	public void execute()
    {
        CoreNode location = webBrowserSession.getCurrentLocation();
        
        int wcDevId = CoreHWDevice.getEventRecipientDeviceID(location.getSession());

        int wcAlarmDevId = CoreHWDevice.getSystemDeviceID(location.getSession());
        
        // 8 is the BACnet device object type
        wcDevId = BACnet.makeObjid(8, wcDevId);
        // Both IDs become full device objids so they compare directly with the ints decoded from
        // binding keys in generateBindingText.
        wcAlarmDevId = BACnet.makeObjid(8, wcAlarmDevId);
        
        String result = "";
        try
        {
            CoreHWDevice device = (CoreHWDevice) location.findMyDevice();
            CoreSiteNode site = (CoreSiteNode)device.findMySite();
            // Stays empty for non-MPX devices, so the later recipient listing skips nothing and
            // uses the plain 'Alarm Recipients' heading.
            String nc1Result = "";

            // FIRST. Get the bindings from the device
            Map<String, BACnetAddress> bindings = getBindingList(device);

            // OK, generate binding text ******
            if (bindings.isEmpty()) {
                result += "\r\n*** No bindings found in this device (" + device.getDisplayName() + ")";
            }
            else
            {
            	result += generateBindingText(bindings, wcAlarmDevId, wcDevId,device.getSession());
            }

            // SECOND. If MPX, check to see if the current NC1 Recipient is bound and is the correct recipient
            if (device.isAccessTypeMpx())
            {
            	nc1Result = getNC1Recipient(device);
            	// Computed before the emptiness check, so its warnings follow the NC1 status line
            	// in either branch.
            	String instOverrideResult = checkInstanceOverrideStatus(site, nc1Result);
            	
            	// If NC1 was not empty and contained the return string, keep checking, else, alert it doesn't exist
            	if (!nc1Result.isEmpty())
            	{
                    String AlarmRecipientStatus =checkAlarmRecipientStatus(nc1Result,bindings);
                	result += AlarmRecipientStatus;  	
            	}
            	else
            	{
            		result += "\r\n*** Notification Class 1 has not been configured to send alarms from this device.";
            	}
            	result += instOverrideResult;

            }

            result += "\r\n";

            // Now get the other alarm recipients
            String additionalAlarmRecipients = getRemainingAlarmRecipients(device, nc1Result);
            // The heading is written only when some recipient remains, and its wording depends on
            // whether an NC1 recipient was found.
            if (!additionalAlarmRecipients.isEmpty())
            {
            	if (nc1Result.isEmpty())
				{
					result += "\r\nAlarm Recipients Defined in Device: \r\n";
				}
            	else
				{
					result += "\r\nAdditional Alarm Recipients Defined in Device: \r\n";
				}
            	result += additionalAlarmRecipients;
            }

		} catch (CJException e) {
			// Any CJException, such as a non-BACnet connection, discards the partial text and
			// shows only this message.
			result = "Cannot read bindings: " + e.getMessage();
		}
		// CJIO.js escapes the report, including its \r\n line breaks, for the double-quoted
		// JavaScript string.
		jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" +  CJIO.js(result) + "\" )"));
	}

	/**
	 * Reads the whole list in one ReadProperty call. If the device aborts because segmentation is
	 * not supported, it reads by position in pages of 10 entries starting at 1; any other abort is
	 * rethrown. The TreeMap is keyed by display string, so a repeated device keeps its last
	 * address.
	 */
	private Map<String, BACnetAddress> getBindingList(CoreHWDevice device) throws CJException
    {
        Map<String, BACnetAddress> rval = new TreeMap<>();
        try
        {
            // property 30 is the device address binding list
            ASNBuffer buffer = (ASNBuffer)readProperty(device, 30, -1);

            // get all the bindings
			while (!buffer.isClose(3))
			{
				int objectId =  buffer.decodeObjectId(-1);
				BACnetAddress addr = buffer.decodeAddress(-1);
				rval.put(BACnet.intToDisplayString(objectId), addr);
			}
			
        }
        catch(BACnetAbortException bae)
        {
            // without segmentation, read the list in pieces of 10 entries
            if (bae.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue())
            {
            	int index = 1;
            	long flags;
            	do
            	{                
            		// index advances once per item consumed, so each request starts after the last
            		// entry read; e.g. 10 items read from position 1 leave index at 11.
            		ASNBuffer buffer = (ASNBuffer)readRangeByPosition(device, 30, index, 10);

            		// The paging loop repeats until these result flags decode to exactly 2.
            		flags =  buffer.decodeBitStringAsLong(3);

            		int itemCount = buffer.decodeUnsigned(4);

            		// A page with no items ends the read and returns whatever was collected so
            		// far.
            		if (itemCount == 0)
            			return rval;

            		buffer.decodeOpen(5);

            		while (itemCount-- > 0)
            		{
            			index++;

            			// Stops early if the list closes before itemCount entries were decoded;
            			// index has already been advanced for that slot.
            			if (buffer.isClose(5))
            				break;

            			int objectId =  buffer.decodeObjectId(-1);
            			BACnetAddress addr = buffer.decodeAddress(-1);
            			rval.put(BACnet.intToDisplayString(objectId), addr);
            		}
            	}
            	while (flags != 2);
            } 
            else
            {
                throw bae;
            }
        }

        return rval;
    }
	
	/**
	 * Reads the property from the device object itself, passing the device id for both arguments;
	 * getBindingList passes index -1.
	 */
	private Buffer readProperty(CoreHWDevice device, int property, int index) throws CJException
    {
		Connection connection = ConnectionManager.connectTo(device).getConnection();
		
		checkBACnetConnectionType(connection);
		
		String devId = device.getDeviceId();
		
		return RPUtility.readProperty(connection, devId, devId, (short)property, index);
    }
    
	/**
	 * Makes the same connection check as readProperty, then sends a synchronous ReadRange request
	 * using the DOSYNC tuning parameter; the returned data is read from the container after the
	 * call.
	 */
	private Buffer readRangeByPosition(CoreHWDevice device, int property, int index, int count) throws CJException
    {
		Connection connection = ConnectionManager.connectTo(device).getConnection();
		
		checkBACnetConnectionType(connection);
		
		String devId = device.getDeviceId();
		
		BACnetReadRangeContainer container = new BACnetReadRangeContainer(devId, devId, property);
		container.setByPosition(index, count);

		BACnetServiceRequest request = new BACnetServiceRequest(103, 20, container, null);
		connection.getClientService().doSyncRequest(request, connection.getTuningParameter(TuningParameter.DOSYNC));
		
		return container.getBuffer();
    }

}
