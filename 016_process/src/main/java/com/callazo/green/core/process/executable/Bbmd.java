/*
 * Runs the bbmd command: builtinMain reads the first argument and passes control to one handler,
 * and each handler reads its own remaining arguments in order. Handlers that talk to a device find
 * their target through nextIPAddress and send through a BBMDHelper built on a connection to the
 * current node. Table writes turn address strings into BACnetAddress entries with
 * stringToBACnetIPAddress, then encode and send them through writeBBMDTable. The view, update,
 * set, dump and fd hosts paths work on stored data through BBMDSetup and the current node's data
 * session.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BBMDHelper;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.BBMDSetup;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * bbmd - does operations for bbmd.
 *      read [<ipaddress>] ....................... reads bbmd table out of device
 *      update [<network>] ................... generates a new bbmd table for a network
 *      write <bbmdfile.txt> [<ipaddress>] ............... overwrites the bbmd table with values from given file.
 *      clear [<ipaddress>] ............... clears a bbmdtable for address
 *      fd add <ipaddress> ............... adds me as a foreign device
 *      fd remove <ipaddress> ............... removes me as a foreign device
 *      fd read <ipaddress> ............... reads the foreign device table
 *      view <network> ............... view selected bbmds for network
 *      set ................... sets the device for the current location as a bbmd
 *      dump [<network>] <bbmdfile.txt> ............... dump bbmd table to a file
 *      writeaddresses "<addr1;addr2;addr3>" <destaddress> .. write new bbmd table
 */

public class Bbmd extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 251;
        info.description = "BBMD related commands.";
        info.usage = "bbmd read [<ipaddress>] ....................... reads bbmd table out of device\r\n" +
                "bbmd view <network> ...................... displays selected bbmds for network\r\n" +
                "bbmd set ...................sets the device for the current location as a bbmd\r\n" +
                "bbmd update [<network>] ................... generate and view only bbmd tables\r\n" +
                "bbmd write <bbmdfile.txt> <ipaddress> ............ writes bbmdtable to address\r\n" +
                "bbmd clear <ipaddress> .......................... clears bbmdtable for address\r\n" +
                "bbmd fd add [<ipaddress>] .......................... adds me as foreign device\r\n" +
                "bbmd fd remove [<ipaddress>] .................... removes me as foreign device\r\n" +
                "bbmd fd read [<ipaddress>] ..................... reads the foreign device table\r\n" +
                "bbmd dump [<network>] <bbmdfile.txt>...dump bbmd table for specified network to the file\r\n" +
                "bbmd writeaddresses \"<addr1;addr2;addr3>\" <destaddress> .. write new bbmd table\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // Arguments are consumed in sequence, so each handler reads its own arguments right after
        // this one; with no argument the default "help" matches no branch and the unsupported
        // message is printed.
        final String subcommand = nextStringArg("help").toLowerCase();
        if (subcommand.equals("read"))
            doBBMDRead();
        else if (subcommand.equals("set"))
            doBBMDSet();
        else if (subcommand.equals("write"))
            doBBMDWrite();
        else if (subcommand.equals("clear"))
            doBBMDClear();
        else if (subcommand.equals("view"))
            doBBMDView();
        else if (subcommand.equals("update"))
            doBBMDUpdate();
        else if (subcommand.equals("fd"))
            doBBMDfd();
        else if (subcommand.equals("dump"))
            doBBMDDump();
        else if (subcommand.equals("writeaddresses"))
            doBBMDWriteAddresses();
        else
            stdout.println("Sorry, unsupported command.");

        // Returns 0 for every subcommand, so handlers report failures only by printing to stdout
        // or stderr.
        return 0;
    }

    /**
     * Connects to the current node through getClientService and wraps the BACnet protocol of the
     * client service's request processor in a new helper for each call.
     */
    private BBMDHelper getBBMDHelper() throws ConnectionException {
        Service service = getClientService();
        return new BBMDHelper(((BACnetClientRequestProcessor)service.getRequestProcessor()).getProtocol());
    }

    /**
     * A relative name is resolved against the system directory, so "bbmd.txt" becomes bbmd.txt
     * inside that directory, while an absolute path is used unchanged.
     */
    private File getFileWithCheckPath(String filename) {
        File test = new File(filename);
        if (!test.isAbsolute())
            test = new File(Core.getSystemDirectory(), filename);

        return test;
    }

    /**
     * The whole list is encoded into one buffer before anything is sent, so an encoding error
     * stops the write before the destination is contacted.
     */
    private void writeBBMDTable(List<BACnetAddress> addressList, BACnetAddress destination) throws CJException {
        BBMDHelper helper = getBBMDHelper();

        Buffer buffer = helper.createEncodedBBMDTable(addressList);
        helper.writeBBMDTableToAddress(destination, buffer);
    }

    /**
     * Both strings are parsed with 47808 as the default port; when no mask is given, a four-byte
     * all-ones mask is used, which is how entries from writeaddresses and mask-less file lines are
     * built.
     */
    private BACnetAddress stringToBACnetIPAddress(String ipaddress, String mask) throws CJException {
        byte[] addr = CJCommUtility.parseMacAddressString(ipaddress, MediaType.BACNET_IP, 47808);
        byte[] bbmdMask = null;
        if (mask != null) {
            bbmdMask = CJCommUtility.parseMacAddressString(mask, MediaType.BACNET_IP, 47808);
        } else {
            bbmdMask = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff } ;
        }

        return new BACnetAddress(0, addr, bbmdMask);
    }

    private void doBBMDWriteAddresses() {
        String addresses = nextStringArg("");
        String destination = nextStringArg("");

        // Entries are split on ";", and StringTokenizer skips empty tokens, so "a;;b" yields two
        // addresses; a parse failure in any entry aborts before anything is written.
        StringTokenizer toks = new StringTokenizer(addresses, ";");
        List<BACnetAddress> addressList = new ArrayList<BACnetAddress>();

        try {
            while (toks.hasMoreElements()) {
                String addr = toks.nextToken();
                BACnetAddress baddr = stringToBACnetIPAddress(addr, null);
                addressList.add(baddr);
            }

            BACnetAddress destaddr = stringToBACnetIPAddress(destination, null);
            writeBBMDTable(addressList, destaddr);
            stdout.println(addressList.size() + " addresses written to a BBMD table in device " + destaddr);
        }
        catch (CJException e) {
            stderr.println("Could not parse entered addresses or write to the BBMD Table. " + e.getMessage());
        }
    }

    /**
     * Each file line holds an address and an optional mask separated by a space; the whole file is
     * parsed into a list first, and the table is written only if at least one line was read.
     */
    private void doBBMDWrite()
    {
        final String filename = nextStringArg("");
        if (filename.length() == 0) {
            stderr.println("You must enter a valid filename that includes the extension.");
            return;
        }

        Address addr = null;
        BufferedReader reader = null;
        try
        {
            // The target is read before the file is opened; an empty argument falls back to the
            // current node's own address through nextIPAddress.
            addr = nextIPAddress("");

            List<BACnetAddress> addressList = new ArrayList<BACnetAddress>();
            String nextLine = null;

            reader = new BufferedReader(new FileReader(getFileWithCheckPath(filename)));
            nextLine = reader.readLine();

            while (nextLine != null) {
                StringTokenizer tok = new StringTokenizer(nextLine, " ");
                // A line "addr mask" gives both parts and a line with only "addr" gets the
                // all-ones mask; an empty line makes nextToken throw, the catch below reports it,
                // and nothing is written.
                BACnetAddress addr1 = stringToBACnetIPAddress(tok.nextToken(), tok.hasMoreTokens()?tok.nextToken():null);
                addressList.add(addr1);
                nextLine = reader.readLine();
            }

            if (addressList.size() > 0) {
                writeBBMDTable(addressList, (BACnetAddress) addr);
                stdout.println("File " + filename + " was written as a bbmd table to device with address " + addr.toString(MediaType.BACNET_IP));
            } else {
                stdout.println("File " + filename + " did not contain any IP addresses." );
            }
        }
        catch (Exception e)
        {
            // If nextIPAddress itself failed, addr is still null here and the message shows null
            // as the address.
            stderr.println("Exception occurred while trying to write bbmd table from file " + filename + " to address " + addr + " : " + e);
        }
        finally {
            // The reader is closed on every path, and an error while closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Reads the network, then an optional filename, and prints to stdout when no filename is
     * given. Each file line ends with a space before the newline, which the space tokenizer in
     * doBBMDWrite ignores, so a dump file can be read back by bbmd write.
     */
    private void doBBMDDump()
    {
        FileOutputStream logFile = null;
        try
        {
            List myList = null;
            // -1 marks a missing network; the filename argument is still consumed, but with no
            // list no file is opened or written.
            int network = nextIntArg(-1);
            if (network != -1)
                myList = BBMDSetup.getBBMDList(currentNode.getSession(), network);
            else
                stdout.println("You must enter a network to view");

            String filename = nextStringArg("");
            File bbmdDump = null;
            if (myList != null) {
                String input = "";
                String ipAddress = "";
                if (filename.length() != 0) {
                    bbmdDump = getFileWithCheckPath(filename);
                    logFile = new FileOutputStream(bbmdDump);
                }
                for (Iterator iter = myList.iterator(); iter.hasNext(); )
                {
                    CoreBACnetHWDevice node = (CoreBACnetHWDevice)iter.next();
                    ipAddress = node.getAttribute(CoreNodeConstants.MAC_ADDRESS, "");
                    try {
                        // the default port (47808) is used if not explicitly specified
                        BACnetAddress addr = stringToBACnetIPAddress(ipAddress, null);
                        // Each stored MAC address is parsed and formatted again with 47808 as the
                        // default port, so the output uses the form createMacAddressString
                        // produces; one bad entry ends the dump, and lines already written stay in
                        // the file.
                        input = CJCommUtility.createMacAddressString(addr.getMacAddress(), MediaType.BACNET_IP, 47808);
                    }
                    catch (Exception e) {
                        throw new CJException("Can not parse entered string (" + ipAddress + ") as IP address. " + e);
                    }

                    if (logFile != null) {
                        logFile.write(input.getBytes());
                        logFile.write(" \n".getBytes());
                    } else
                        stdout.println(input);
                }
                if (logFile != null)
                    stdout.println("BBMD table for network " + network + " was written to " + filename + " file.");
            }
        }
        catch (Exception e)
        {
            stderr.println("Exception occurred while trying to write bbmd table to file : " + e);
        }
        finally {
            try {
                if (logFile != null) {
                    logFile.close();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * Clearing sends a zero-length buffer as the table through the same helper call that full
     * table writes use.
     */
    private void doBBMDClear()
    {
        try {
            Address addr = nextIPAddress("");

            BBMDHelper helper = getBBMDHelper();
            Buffer buffer = new Buffer(0);
            helper.writeBBMDTableToAddress(addr, buffer);
            stdout.println("bbmd table cleared for device with address " + addr.toString(MediaType.BACNET_IP));
        }
        catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * A null result from readBBMDTable is reported as no table; otherwise each entry is printed in
     * BACnet/IP form.
     */
    private void doBBMDRead()
    {
        try {
            Address addr;
            addr = nextIPAddress("");

            BBMDHelper helper = getBBMDHelper();

            List bbmdTable = helper.readBBMDTable(addr);
            if (bbmdTable == null)
                stdout.println("No table at this address " + addr.toString(MediaType.BACNET_IP));
            else {
                for (Iterator iter = bbmdTable.iterator(); iter.hasNext(); ) {
                    Address addr1 = (Address)iter.next();
                    stdout.println("" + addr1.toString(MediaType.BACNET_IP));
                }
            }
        }
        catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * Without a network argument every network is updated; with one, the single result is wrapped
     * in a list so that both cases print through the same loop.
     */
    private void doBBMDUpdate() {
        try {
            int network = nextIntArg(-1);

            List bbmdTableList;
            if (network == -1)
                bbmdTableList = BBMDSetup.updateBBMDStatusAll(currentNode.getSession());
            else {
                bbmdTableList = new ArrayList();
                bbmdTableList.add(BBMDSetup.updateBBMDStatus(currentNode.getSession(), network));
            }

            // Commits the updates made through the node's session before printing; an exception
            // before this line skips the commit and the printing.
            currentNode.getSession().commit();

            for (Iterator iter = bbmdTableList.iterator(); iter.hasNext(); ) {
                BBMDSetup.BBMDTables table = (BBMDSetup.BBMDTables)iter.next();
                stdout.println(table.toString());
            }
        } catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * With no network argument or a negative one, the network number of the first top-level
     * network found is used; if there is none, the user is told to enter one and nothing is
     * listed.
     */
    private void doBBMDView()
    {
        try {
            List myList = null;
            int network = nextIntArg(-1);
            if (network < 0)
            {
                List networks = CoreNetwork.findTopLevelNetworks(currentNode.getSession());
                if (networks.size() > 0) {
                    CoreNode firstNet = (CoreNode)networks.get(0);
                    network = firstNet.getIntAttribute(CoreNode.NETWORK_NUMBER);
                }
            }

            if (network < 0)
                stdout.println("You must enter a network to view");
            else
                myList = BBMDSetup.getBBMDList(currentNode.getSession(), network);

            if (myList != null) {

                stdout.println("List of selected BBMDs for network " + network);
                for (Iterator iter = myList.iterator(); iter.hasNext();) {
                    CoreHWDevice node = (CoreHWDevice)iter.next();
                    String mac = node.getAttribute(CoreNode.MAC_ADDRESS);
                    stdout.println("\"" + node.getDisplayName() + "\" (" + node + ") " + " address=" + mac);
                }
            }
        } catch (Exception e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * Works in its own data session opened from the current node's user session, maps currentNode
     * into that session before looking up its device, and closes the session on every path.
     */
    private void doBBMDSet() {

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(currentNode.getSession().getUserSession(), 5);
            CoreNode node = session.getCorrespondingCoreNode(currentNode);
            CoreHWDevice device = (CoreHWDevice)node.findMyDevice();

            if (device.getBooleanAttribute(CoreNode.BBMD_ROUTER))
                stdout.println("\"" + device.getDisplayName() + "\" is already a BBMD");
            else {
                if (device.isCapableOfBBMD()) {
                    BBMDSetup.makeDeviceBbmd(device);
                    // The change is committed before the audit comment is written, so a failed
                    // commit leaves no audit entry.
                    session.commit();
                    stdout.println("\"" + device.getDisplayName() + "\" is set as a BBMD");
                    AuditLog.logComment(session.getOperator(), device, "Manually set as a BBMD");
                } else {
                    stdout.println("\"" + device.getDisplayName() + "\" is not capable of being a BBMD");
                }
            }
        } catch (CoreNotFoundException e) {
            // A CoreNotFoundException from the node or device lookup ends up here, ahead of the
            // general CJException case.
            stdout.println("There is no device for this location");
        } catch (CJException e) {
            stdout.println("Cannot make current device BBMD : " + e.getMessage());
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * The mode defaults to "add"; add, remove and read each read an address argument after the
     * mode, while "hosts" lists the nodes returned by BBMDSetup.getValidFDHosts without contacting
     * a device.
     */
    private void doBBMDfd()
    {
        try {
            String mode = nextStringArg("add");
            if (mode.equals("add")) {
                Address addr = nextIPAddress("");

                // add builds its helper from the connection directly instead of using
                // getBBMDHelper, because it also needs that connection's
                // BACNET_REGISTERFD_INTERVAL tuning value as the registration interval.
                ConnectionSession session = ConnectionManager.connectTo(currentNode);
                Connection conn = session.getConnection();
                BBMDHelper helper = new BBMDHelper(((BACnetClientRequestProcessor)conn.getClientService().getRequestProcessor()).getProtocol());
                helper.registerAsForeignDevice(addr, conn.getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue());
            }
            else if (mode.equals("remove")) {
                Address addr = nextIPAddress("");
                BBMDHelper helper = getBBMDHelper();
                helper.deleteForeignDevice(addr);
            }
            else if (mode.equals("read")) {
                Address addr = nextIPAddress("");

                BBMDHelper helper = getBBMDHelper();
                List myList = helper.readForeignDeviceTable(addr);
                if (myList == null)
                    stdout.println("No items in list.");
                else {
                    for (Iterator iter = myList.iterator(); iter.hasNext(); ) {
                        Address addr1 = (Address)iter.next();
                        stdout.println("" + addr1.toString(MediaType.BACNET_IP));
                    }
                }
            } else if (mode.equals("hosts")) {
                List fdhosts = BBMDSetup.getValidFDHosts(currentNode.getSession());
                for (Iterator iter = fdhosts.iterator(); iter.hasNext();) {
                    CoreNode node = (CoreNode) iter.next();
                    stdout.println("" + node);
                }
            } else
                stdout.println("Only supported modes are 'add | remove | read | hosts'.");

        }
        catch (CommException e)
        {
            // A CommException is shown by its message only; any other exception is printed through
            // toString, which includes its type.
            stderr.println("Could not perform operation: " + e.getMessage());
        }
        catch (Exception e)
        {
            stderr.println("Could not perform operation: " + e);
        }
    }

    /**
     * Connects to the current node and returns that connection's client service; getBBMDHelper is
     * its only caller.
     */
    private Service getClientService() throws ConnectionException {
        ConnectionSession session = ConnectionManager.connectTo(currentNode);
        Connection conn = session.getConnection();
        return conn.getClientService();
    }

    /**
     * A non-empty argument is parsed as a BACnet/IP address with 47808 as the default port and no
     * mask. An empty one requires the current node to be a hardware device and uses its address
     * binding on the node's connection.
     */
    private Address nextIPAddress(String defaultToUse) throws CJException {
        String ipAddress = nextStringArg(defaultToUse);
        if (ipAddress.length() > 0)
        {
            try
            {
                // the default port (47808) is used if not explicitly specified
                return new BACnetAddress(0, CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, 47808), null);
            }
            catch (Exception e)
            {
                throw new CJException("Can not parse entered string (" + ipAddress + ") as IP address. " + e);
            }
        }
        if (!(currentNode instanceof CoreHWDevice))
            throw new CJException("Current Node must be a B/IP router or other IP device unless you specify an IP address");
        final ConnectionSession session = ConnectionManager.connectTo(currentNode);
        final Connection connection = session.getConnection();
        final CoreHWDevice device = (CoreHWDevice) currentNode;
        BACnetAddressBinding addrBind = StaticBindingUtility.getExistingAddressBinding(connection, device);
        if (addrBind == null) {
            // Try to bind it
            StaticBindingUtility.addBindingIfNecessary(connection, device);
            // When no binding existed, one is added just long enough to read its address and is
            // then removed; the address object is taken before the removal and returned
            // afterwards.
            addrBind = StaticBindingUtility.getExistingAddressBinding(connection, device);

            // Unbind it since we bound it automatically
            StaticBindingUtility.removeBinding(device);
        }

        return addrBind.getAddress();
    }


}
