/*
 * Prints the module status for one or two devices chosen from the current node, a path, a device
 * ID or a `mac:`/`cmnet:` address. The argument is first tried as a node path; if that fails it
 * stays as text for later ID resolution or address use. The command then finds the device and its
 * control device and checks that a connection point exists. It queries each device over its own
 * connection or its CCN group's IP connection. Exit code 2 means a failure, and the first failing
 * device stops the loop.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.List;

public class Modstat extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Module Status";
        info.usage = "modstat .................................... displays modstat for current device\r\n" +
                     "modstat [<gqlpath>] ........... displays modstat for device at or above gql path\r\n"+
                     "modstat [<devid>] ............................... displays modstat for device Id\r\n" +
                     "modstat [<instance>] ...................... displays modstat for device instance\r\n" +
                     "modstat [mac:<network>,<media type>:<address>] .. displays modstat for given mac\r\n" +
                     "Examples: \r\n" +
                     "          modstat mac:0,b:172.16.101.119\r\n" +
                     "          modstat mac:48161,a:2\r\n" +
                     "          modstat 8:481601\r\n" +
                     "          modstat 481601\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    public int builtinMain()
    {
        // This value becomes null once it has been used as a path, becomes "" once it has been
        // used as a device ID, and otherwise keeps the raw `mac:` or `cmnet:` text passed to
        // `getModuleStatus`.
        String parameter= nextStringArg(null);
        List<CoreNode> devices = new ArrayList<CoreNode>(); 
        CoreNode curDevice = null;
        CoreNode curControlDevice = null;
        // see if a node path was entered
        CoreNode locCurrentNode=currentNode;
        if (parameter != null)
        {
            try
            {
                // If evaluation succeeds, the command continues from that node, and clearing the
                // parameter stops it from being read again as an ID.
                CoreNode tempNode = currentNode.evalToNode(parameter);
                locCurrentNode = tempNode;
                parameter = null;
            }
            catch (CoreExpressionException e)
            {
                // skip nodes, may be mac or instance number
            }
        }
        // find the device for the current location
        try
        {
            // If `findMyDevice` succeeds but `findMyControlDevice` throws, `curDevice` stays set
            // and the single-device fallback below is skipped.
            curDevice = locCurrentNode.findMyDevice();
            curControlDevice = locCurrentNode.findMyControlDevice();
        }
        catch (CoreNotFoundException e)
        {
            // no device above this node; use the only device if there is just one
            if(curDevice == null)
            {
                // The fallback applies only when the session has exactly one node in category
                // 4352. With zero or several such nodes, `curDevice` stays null.
                List<CoreNode> allDevices = locCurrentNode.getSession().selectNodesByCategory(4352);
                if( allDevices.size() == 1)
                     curDevice = allDevices.get(0);
            }
        }

        // With neither a device nor leftover text there is nothing to query.
        if(curDevice == null && parameter == null)
        {
            stderr.println("Either not on a valid device node or Parameter was not entered.  Navigate to the device to get modstat or enter parameter specifying the device.");
            return 2;
        }
        // make sure a connection point can be found
        try
        {
            CoreNode connectionLocation = locCurrentNode;
            if(curDevice != null)
                connectionLocation = curDevice;
            // The connection point is looked up only as a check and its result is dropped. Nodes
            // in category 134217728 skip the check.
            if( !connectionLocation.isInCategory(134217728))
               connectionLocation.findMyConnectionPoint();
        }
        catch (CoreNotFoundException e)
        {
            stderr.println("Can not locate a connection to use from this location. Please navigate to a location which has a connection defined.");
            return 2;
        }

        //  accept either mac or device id for parameter
        if(parameter != null && !parameter.startsWith("mac:") && !parameter.startsWith("cmnet:"))
        {
            try
            {
                // Any text other than a `mac:` or `cmnet:` address is treated as a device ID, and
                // an ID that resolves replaces the device found from the location.
                curDevice = CommServiceUtility.resolveDeviceIdToCoreNode(locCurrentNode.getSession(),parameter);
                parameter = "";
            }
            catch (CoreNotFoundException e)
            {
                stderr.println("Device ID entered: " + parameter + " could not be found in database.  Can not do a module status for this device." );
                return 2;
            }

        }
        // Without a device, an address was given, and it is asked over the location's connection.
        devices.add(curDevice);
        // The control device is added only when it differs from the first entry. So a device that
        // is its own control device is queried once, while up to two queries run otherwise.
        if( curControlDevice != null && !devices.contains(curControlDevice)) devices.add(curControlDevice);

        // could have joined controller and local connected device
        // we need to do it for both devices
        // if the device is in a CCN IP group use that group's connection
        for (CoreNode myDevice : devices) {
            boolean addedBinding = false;
            try{
                Connection connect =null;
                // A null entry, meaning an address-only query, always takes the `getConnection`
                // branch below.
                if(myDevice != null && myDevice.isInCategory(134221824))
                {
                    // Devices in category 134221824 are expected to sit directly under a
                    // `CoreCcnGroup`, whose IP connection is used instead of the device's own.
                    CoreCcnGroup ccnGroup = (CoreCcnGroup) myDevice.getParent();
                    connect = ccnGroup.findMyCcnIPConnection();
                }
                else
                {
                    // For an address-only query, the connection comes from the current location.
                    connect = getConnection(myDevice == null ? locCurrentNode : myDevice);                    
                }

                // A `NoConnectConnection` ends the whole command, so any second device is not
                // queried.
                if(connect instanceof NoConnectConnection)
                {
                    stderr.println("Modstat is unavailable while using No Connect Connection.");
                    return 2;
                }

                // A connection that is not connected is reported on stdout and the loop continues,
                // so the exit code can still be 0.
                if(connect.getState()==Connection.CONNECTED){
                    // The same parameter goes with each device in the list.
                    String result = CommServiceUtility.getModuleStatus(connect, myDevice,parameter);
                    stdout.println(result);
                }
                else
                {
                    stdout.println("Failed to get Module Status for " + ((myDevice==null)? parameter:myDevice.toString()) + ". Connection is " + connect.getState() +"."  );
                }
            }
            catch(CJException e)
            {
               stderr.println("Failed to get Module Status for " + ((myDevice==null)? parameter:myDevice.toString()) );
               stderr.println("Details: " + e.getMessage() );
               // Any `CJException` or other exception stops the loop, so a failing first device
               // means the control device is never queried.
               return 2;
            }
            catch (Exception e)
            {
                stderr.println("Failed to get Module status for " + myDevice  + ".  Reason: " +  e.getMessage());
                return 2;
            }
        }
        return 0;

    }

    /**
     * Asks `ConnectionManager` for a session to the node and returns that session's connection.
     * `ConnectionException` passes to the caller, where the loop's catch blocks handle it.
     */
    private Connection getConnection(CoreNode node) throws ConnectionException
    {
        ConnectionSession session = ConnectionManager.connectTo(node);
        return session.getConnection();
    }

}
