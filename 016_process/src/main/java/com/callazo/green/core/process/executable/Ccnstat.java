/*
 * Implements the ccnstat command, which takes a "bus,element" address, checks it against the
 * gateway's element number and refuses to run while NetworkStatus reports anything busy. It then
 * finds the CCN gateway device in the session, gets its CcnIPConnection, and wraps the request
 * processor of that connection's client service in a CcnDiscoveryHelper. Through that helper it
 * reads and prints the device table's modstat, and then uses the table's unique id to list
 * decision points. For each property returned by CcnPropertiesQuery, it reads the named table and
 * point. Failures return exit code 2; success returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.NackException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CcnDiscoveryException;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.CcnPropertiesQuery;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;

import java.util.HashMap;
import java.util.List;

public class Ccnstat extends CoreBuiltinBase
{

    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
            info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
            info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
            info.description = "Ccn Module Status";
            info.usage = "ccnstat [<bus>,<element>]................... displays modstat for device at specified address\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * The gateway device is looked up in the current node's session, and the connection returned
     * for it is cast to CcnIPConnection.
     */
    private CcnIPConnection getCcnIpConnection() throws CJException{
    	CoreBACnetHWDevice device = CcnGatewaySettings.findCcnGatewayInBNet(currentNode.getSession());
    	return (CcnIPConnection) ServerSettings.getConnectionForDevice(device);
    }

	@Override
	public int builtinMain()
	{
        String subcommand = nextStringArg("");
        
        if (subcommand.trim().length() == 0){
        	stderr.println("No ccn address specified");
        	return 2;
        }
        
        CcnAddress address = null; 
        try
		{
			// Any parse failure in getDeviceAddress, and any failure getting the gateway element
			// number, ends up in the catch below as an invalid address.
			address = getDeviceAddress(subcommand);
        	int gatewayElementNumber = CcnGatewaySettings.getElementNumber(currentNode.getSession());
        	if (address.isInvalidCcnAddress(gatewayElementNumber)){
        		stderr.println(subcommand + " ccn address is invalid");
        		return 2;
        	}
		}
		catch (Exception e1)
		{
       		stderr.println(subcommand + " ccn address is invalid");
    		return 2;
		}
        // The check happens after address validation but before any connection is opened, so no
        // CCN traffic starts while a download is in progress.
        if (new NetworkStatus().isAnythingBusy()){
        	stderr.println("Can't communicate to Ccn device while Integrator is being downloaded");
        	return 2;
        }

        try {
    		CcnDiscoveryHelper  helper = getCcnDiscoveryHelper();
            
        	// Prints the module status as a side effect and returns the device table, whose unique
        	// id selects the decision points printed next.
        	CcnDeviceTable device = modstatCcnDevice(address, helper);
        	
        	stdout.println();
        	stdout.println("Decision points for device with PIC type " + device.getUniqueId());
        	stdout.println();
        	getDecisionPoints(device.getUniqueId(), address, helper.getCcnServiceHelper());
        	        	
        } catch (CJException e) {
            stderr.println("Failed to get Module status for Ccn device at " + address.toString() + ".  Reason: " + e.getMessage());
            return 2;
        }
		
		return 0;
	}

	/**
	 * Splits at the first comma and trims both parts, so " 3 , 12" gives bus 3 and element 12;
	 * with no comma, substring(0, -1) throws, and non-numeric parts throw NumberFormatException.
	 */
	private CcnAddress getDeviceAddress(String par) throws Exception{
		int index = par.indexOf(",");
		int bus = Integer.parseInt(par.substring(0, index).trim());
		int element = Integer.parseInt(par.substring(index+1).trim());
		return new CcnAddress(bus, element);
	}

	private CcnDeviceTable modstatCcnDevice(CcnAddress address,  CcnDiscoveryHelper helper)
			throws CJException
	{
		CcnDeviceTable device = helper.readDeviceTable(address.getBus(), address.getElement());
		stdout.print(device.modstat());
		return device;
	}

    private CcnDiscoveryHelper getCcnDiscoveryHelper()
            throws CJException{

    	CcnIPConnection conn = getCcnIpConnection();
    	
    	Service myservice = conn.getClientService();
      	// Without a client service there is no request processor to wrap, so a
      	// CcnDiscoveryException is thrown, which builtinMain reports through its CJException
      	// handler.
      	if (myservice == null)
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_SERVICE_FOR_CCN_CONNECTION);

        return new CcnDiscoveryHelper((CcnClientRequestProcessor) myservice.getRequestProcessor());
    }
    
    /**
     * Errors while reading a single point are written into that point's output line, and the loop
     * moves on to the next property; only failures of the query itself reach the outer catch and
     * go to stderr.
     */
    private void getDecisionPoints(String PICtype, CcnAddress address, CcnServiceHelper shelper){
    	try
		{
    		CcnPropertiesQuery query = new CcnPropertiesQuery();
    		try {

    		List<CcnProperties> props = query.getCcnProperties(PICtype, LanguageManager.getSystemLocale());
    		// Tables are cached by name so points that share a table are read from the device only
    		// once; a table whose read throws is not cached and is requested again for the next
    		// point.
    		HashMap<String, CcnTable> cachedTables = new HashMap<>();
    		for (CcnProperties myProperty : props) {
    			String table = myProperty.getTableName();
    			String point = myProperty.getPointName();
    			String value = "";
    			try{
    				// Properties with a blank table or point name are printed with an empty value
    				// and no device read.
    				if (table.trim().length()>0 && point.trim().length()>0){
    					// The prefix is set before any read, so a caught exception's text is
    					// appended to it; a successful read replaces it with the point value.
    					value = "Failed to get value: ";
    					CcnTable myTable;
    					if (cachedTables.containsKey(table))
    						myTable = cachedTables.get(table);
    					else{
    						myTable = shelper.getTable(address.getBus(), address.getElement(), table);
    						cachedTables.put(table, myTable);
    					}
    					value = readPointValue(myTable, point);
    				}
    			}
    			catch (NackException e){
    				value += " Failed to get table "+table+" It doesn't exist in the module";
    			}
    			catch(CJException e)
    			{
    				value += e.getMessage();
    			}
    			stdout.println("Table Name: " + table + " Point Name: " + point + " Value: " + value); 
    		}
    		} finally {
    			// The query connection is closed whether the listing completes or throws.
    			query.closeConnection();
    		}
    		stdout.println();
  		}
      	catch (Exception e)
		{
  			stderr.println(e.getMessage());
		}
     }

	/**
	 * Lists the table's points and matches each trimmed, upper-cased point name against the
	 * requested name, which is trimmed but not upper-cased, so a match needs an upper-case
	 * request; the last match wins, and no match gives "".
	 */
	private String  readPointValue(CcnTable ccnTable, String point) throws CJException{
		String pointValue = "";
		List points = ccnTable.getPointList(false, null, null, false);
		for (Object object : points) {
			CcnPoint myPoint = (CcnPoint) object;
			String pointName = myPoint.getName().trim().toUpperCase();
			if (pointName.equals(point.trim())){
				String fieldValue = myPoint.getValue(false);
				pointValue = fieldValue.trim().toUpperCase();
			}
		}
		return pointValue;
		
	}
}
