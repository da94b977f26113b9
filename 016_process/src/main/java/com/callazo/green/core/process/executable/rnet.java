/*
 * Implements the rnet shell command for managing an Rnet link from the current node. builtinMain
 * checks the subcommand, defaulting to here, then either binds the Rnet address to the node's
 * device and prints the resulting network and MAC, clears it, pushes raw hex bytes straight into
 * the Rnet data link of the node's connection, or queries the module's host identity. Most work is
 * delegated to RnetUtility; any exception ends the command with a message on stderr and return
 * code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class rnet extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(rnet.class);
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "RNet initialization/reset commands.";
        
        info.usage = "rnet here [force]...... sets the current network for rnet connection\r\n" +
                     "  'force' option will talk to connected device regardless of address\r\n" +
                     "rnet clear .............................. clears our current network\r\n" +
                     "rnet squirt <data> .................. sends data into datalink layer\r\n" +
                     "rnet idcheck .................. sends hostId check message to module\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return(info);
    }

    @Override
    public int builtinMain()
    {
        try
        {
            // Get request command
            final String subcommand = nextStringArg("here").toLowerCase();

            // Possible subcommands
            if (!subcommand.equals("here") && !subcommand.equals("clear") && !subcommand.equals("squirt") && !subcommand.equals("idcheck"))
            {
                stderr.println("Available commands are 'here' and 'clear'");
                return(2);
            }

            // Current node
            final CoreNode node = getCurrentNode();

            if (subcommand.equals("here"))
            {
                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                
                // The optional force flag is passed on to RnetUtility.rnetHere, which does the
                // actual binding.
                boolean force = nextStringArgIs("force");

                RnetUtility.rnetHere(device, force);
                
                // Network and MAC are read back after rnetHere, so the printed address is the one
                // just set.
                int network = RnetUtility.getNetwork(device);
                byte[] mac = RnetUtility.getMac(device);
                
                stdout.println("Rnet address is set to network:mac "+network+":"+CJIO.byteArrayToString(mac)+" Device="+device.getDeviceId());

                // Failing to read the module's host settings is only reported on stdout; the
                // address is already set and the command still returns 0.
                try
                {
                    RnetHost host = RnetUtility.rnetHost(device);
                    stdout.println("Current module address: "+host);
                }
                catch(CJException e)
                {
                    stdout.println("Cannot determine current module settings: "+e.getMessage());
                }
            }
            else if (subcommand.equals("clear"))
            {
                RnetUtility.rnetClear(node);
                stdout.println("Rnet network was cleared.");
            }
            else if (subcommand.equals("squirt"))
            {
                // With no argument a fixed built-in hex string is used; the text is turned into
                // raw bytes before sending.
                String input = nextStringArg("55ffb5500000107001086123010430c006100e310061300f7e8b");
                byte[] buffer = CJIO.stringToByteArray(input);
                // The connection comes from the node's connection point, and only an Rnet
                // connection is accepted; any other kind gets a message on stderr while the
                // command still returns 0.
                CoreNode connPoint = node.findMyConnectionPoint();
                Connection connection = ConnectionManager.getConnection(connPoint);
                if(connection instanceof BACnetRnetConnection)
                {
                    // The casts take the Rnet connection's request processor to be a
                    // BACnetClientRequestProcessor whose protocol uses a BACnetDataLinkRnet; a
                    // mismatch throws ClassCastException, which the outer catch reports as a
                    // failure.
                    BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor();
                    BACnetDataLinkRnet dl = (BACnetDataLinkRnet)rp.getProtocol().getDataLink();

                    dl.push(buffer, buffer.length);
                }
                else
                    stderr.println("Connection is not Rnet.  Please change your connection point to be rnet connection and then try again.");
            }
            else if (subcommand.equals("idcheck"))
            {
            	// Unlike here, idcheck passes the node itself rather than its device to rnetHost.
            	RnetHost host = RnetUtility.rnetHost(node);
            	stdout.println("host="+host.toString());
            }
        }
        catch (Exception e)
        {
        	stderr.println("Could not process rnet command. " + e.getMessage());
            return(2);
        }
        return(0);
    }
}
