/*
 * Implements the "discover" command, which finds BACnet networks, devices and objects over a
 * connected BACnet connection and mirrors them as nodes under /trees/network/discovered.
 * commandMain reads the subcommand in args[1], opens an audit transaction and a second database
 * session (noFDSSession) derived from the current node's session, and dispatches to a doXxx or
 * discoverXxx method. The broader levels call the narrower ones in turn: objects runs devices
 * first, devices runs networks first, and every node is created through the findOrMake chain of
 * site, then network, then device, then object, so parents always exist first. Who-Is broadcasts
 * fill the local device's address binding table, and the code pauses for replies before reading
 * that table. Object names come from ReadPropertyMultiple in chunks, falling back to single
 * ReadProperty calls, and node creation is committed in batches.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcessInterruptException;
import com.callazo.green.core.utility.DiscoveryExporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Command object for one run of "discover". The fields below are set in commandMain before any
 * subcommand runs, and every helper depends on them.
 */
public class Discover extends CoreCommandBase {// discover sites|networks|devices|objects|create|manual|export

    /**
     * Connection found by DiscoveryUtility.findConnectedConnection. All Who-Is and read requests
     * go through it, and its path becomes the target of each new network's ~connection child.
     */
    private Connection connection;
    /**
     * Audit transaction opened per subcommand in commandMain. It stays null for "export", which is
     * why it is null-checked before being closed.
     */
    private AuditLog auditLog;
    /**
     * Local BACnet device of the connection's protocol stack. Its address binding table is where
     * Who-Is and Who-Is-Router replies collect, and the discover methods read that table after
     * pausing.
     */
    private BACnetDevice device;

    /**
     * Session opened from the current node's session with its field data session closed. All
     * discovered nodes are created and committed here, and nodes from other sessions are mapped
     * into it with getCorrespondingCoreNode.
     */
    private CoreDataSession noFDSSession;

	/**
	 * Command metadata returned by getProcInfo: privilege, help category, description and the
	 * usage text.
	 */
	public static final CoreProcInfo info;
	/**
	 * Request keys for uploadAndSaveDriverInfo's single ReadPropertyMultiple. The result map is
	 * looked up with these same instances, so they are created once and shared.
	 */
	private static final PropertyData protocol_version;
	private static final PropertyData protocol_revision;
	private static final PropertyData max_apdu_length_accepted;
	/**
	 * The three property keys above, in one list, sent as one request for the device object.
	 */
	private static List<PropertyData> propList;
	static {
        info = new CoreProcInfo();
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.userPriv = 251;
		info.description = "Autodiscovery for BACnet networks.";
		info.usage = "Available options:\r\n" +
						"discover sites ...............discover all reachable sites (only one for now)\r\n" +
						"discover networks ............discover all networks at all sites (only one now)\r\n" +
						"discover devices .............discover devices under all networks\r\n" +
						"discover devices <network> ...discover devices under the given network number\r\n" +
						"discover devices here ........discover devices under the current node\r\n" +
						"discover objects .............discover objects under all devices\r\n" +
						"discover objects <device> ....discover objects under the given device number\r\n" +
						"discover objects here ........discover objects under the current node\r\n" +
						"discover create objects ..... uses object-list under driver and creates object nodes\r\n" +
						"discover manual <type> <instance> ... creates object node under current device\r\n" +
						"discover export [filename] ... creates XML from current node of discovered info.\r\n";

		// Property identifiers 98, 139 and 62 are BACnet's protocol-version, protocol-revision and
		// max-apdu-length-accepted, matching the field names; -1 is passed for the other two
		// arguments of each.
		protocol_version = new PropertyData(98, -1, -1);
		protocol_revision = new PropertyData(139, -1, -1);
		max_apdu_length_accepted = new PropertyData(62, -1, -1);
		propList = new ArrayList<PropertyData>(3);
		propList.add(protocol_version);
		propList.add(protocol_revision);
		propList.add(max_apdu_length_accepted);
	}

	/**
	 * Static accessor for the shared info instance.
	 */
	public final static CoreProcInfo getProcInfo(){ return info; }

    /**
     * Entry point. Returns 1 if no connected BACnet connection exists, and returns the usage error
     * if no subcommand is given. Otherwise it returns the subcommand's code, or -1 when a database
     * session cannot be obtained; noFDSSession is closed in every case by the outer finally.
     */
    public int commandMain(){

        try {
            // Order matters: getDevice dereferences connection, so the connection must be found
            // first. The connection is checked before the argument count, so a missing connection
            // is reported even for a bare "discover".
            connection = DiscoveryUtility.findConnectedConnection();
            device = getDevice();
        } catch (CJException e) {
            stderr.println("BACnet IP Connection is not available. " + e.getMessage());
            return 1;
        }

        // args[0] is the command word and args[1] is the subcommand, so fewer than two entries
        // means no subcommand.
        if (args.length < 2) return usageError();

        // Auditing is turned off on the current session; changes are recorded instead through the
        // explicit auditLog details.
        openDataSession();
        getCurrentNode().getSession().setAuditEnabled(false);
        try {
            int retCode;
            try {
                // The new session is built from the current node's session. Closing its field data
                // session means node creation here does not go through field reads.
                noFDSSession = CoreDataSession.open(getCurrentNode().getSession());
                noFDSSession.closeFieldDataSession();

                if (args[1].equals("sites")){
                    auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Sites");
                    retCode = doSites();

                } else if (args[1].equals("networks")){
                    auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Networks");
                    retCode = doNetworks();

                } else if (args[1].equals("devices")){
                    auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Devices");
                    retCode = doDevices();

                } else if (args[1].equals("objects")){
                    auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Objects");
                    retCode = doObjects();

                } else if (args[1].equals("create")){
                    auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Creating objects");
                    retCode = doCreateObjects(getCurrentNode());

                } else if (args[1].equals("manual")){
                    // Consumes the word "manual", so the next two integer arguments are the object
                    // type and instance, each defaulting to 0 if absent.
                    nextStringArg("");
                    // The current node must be a device node, in category 4352, the same category
                    // discoverDevices counts under a network. Otherwise the command prints a
                    // message and returns 0.
                    if (!getCurrentNode().isInCategory(4352)){
                        stderr.println("You must be on the device node before executing this command.");
                        return 0;
                    }
                    int type = nextIntArg(0);
                    int instance = nextIntArg(0);
                    auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Creating discovered object manually.");
                    try {
                        // Builds the device identifier as "type:instance" with type 8, the BACnet
                        // device type, for example "8:1234" for instance 1234.
                        String devid = "8:" + getCurrentNode().getIntAttribute(CoreNode.INSTANCE_NUMBER);
                        // Reads property 77, the object name, from the named object. A failure
                        // here skips node creation and only prints an error.
                        String displayName = RPUtility.readPropertyAsString(connection, devid, type + ":" + instance,
                                (short) 77, -1);
                        // The object node is created under the current device's driver, using the
                        // name read from the device as its display name, and then committed.
                        CoreNode object = findOrMakeObjectNode(getCurrentNode(), type, instance, displayName);
                        noFDSSession.commit();
                    } catch (CJException e){
                        stderr.println("Could not create object node. ");
                    }
                    retCode = 0;
                } else if (args[1].equals("export")) {
                    retCode = doExportAll();
                } else {
                    retCode = usageError();
                }
                // "export" opens no audit transaction, so auditLog may still be null here.
                if (auditLog != null) auditLog.close();
                return retCode;
            } catch (CoreDatabaseException ex) {
                stdout.println("Can't obtain a database session to create nodes in. " + ex.getMessage());
                return -1;
            }
        } finally {
            // Closing happens in finally so the derived session is released even when a subcommand
            // throws something other than CoreDatabaseException.
            if (noFDSSession != null) noFDSSession.close();
        }
    }

    private int doSites (){
        return discoverSites();
    }

    private int doNetworks (){
        return discoverNetworks();
    }

    private int doDevices (){
        // "here" uses the node selected in the parent process. It must be a network node in
        // category 32768 that carries LAST_SCAN, which findOrMakeNetworkNode sets on every network
        // it creates.
        if (args.length > 2 && args[2].equals("here")){
            try {
                CoreNode currentNode = getParent().getCurrentNode();
                // The empty-message exceptions only jump to the shared catch, which prints one
                // generic message for both failed checks.
                if (!currentNode.isInCategory(32768)) throw new CJException("");
                if (currentNode.getAttribute(CoreNode.LAST_SCAN) == null) throw new CJException("");
                int network = currentNode.getIntAttribute(CoreNode.NETWORK_NUMBER);
                return discoverDevices(network);
            } catch (CJException e) {
                stderr.println("discover: \"here\" is not a discovered network");
                return 2;
            }
        } else if (args.length > 2){
            try {
                // A non-numeric argument such as "abc" is reported and returns 2 before any Who-Is
                // is sent.
                int network = Integer.parseInt(args[2]);
                return discoverDevices(network);
            } catch (NumberFormatException e){
                stderr.println("discover error: " + e.getMessage());
                return 2;
            }
        } else {
            // No network argument: discovers networks first, then devices on every network node.
            return discoverDevices();
        }
    }

    private int doObjects (){
        // "here" must be a hardware device node, in category 4096, that has LAST_SCAN;
        // findOrMakeDeviceNode stamps LAST_SCAN on each device it creates. Its INSTANCE_NUMBER
        // selects the device to scan.
        if (args.length > 2 && args[2].equals("here")) {
            try {
                CoreNode currentNode = getParent().getCurrentNode();
                if (!currentNode.isInCategory(4096)) throw new CJException("\"here\" node " + currentNode.getPath() +
                        "is not a hardware device");
                if (currentNode.getAttribute(CoreNode.LAST_SCAN) == null) throw new CJException("\"here\" node " + currentNode.getPath() +
                        "is not a discovered device");

                int deviceNum = currentNode.getIntAttribute(CoreNode.INSTANCE_NUMBER);
                return discoverObjects(deviceNum);
            } catch (CoreDatabaseException e) {
                stderr.println("discover: use of \"here\" implies that this process is running directly" +
                        " under a process that has a current database session - this is apparently not " +
                        "the case: " + e);
            } catch (CJException e) {
                stderr.println("discover: " + e.getMessage());
            }

            return 2;
        } else if (args.length > 2) {
            try {
                // A numeric argument is a device instance, for example "discover objects 1234".
                int deviceNum = Integer.parseInt(args[2]);
                return discoverObjects(deviceNum);
            } catch (NumberFormatException e){
                stderr.println("discover: the number \"" + args[2] + "\" given for the device number is not a valid number format");
                return 2;
            }
        } else {
            return discoverObjects();
        }
    }

    /**
     * Ensures the discovered site exists and commits. Any CJException is reported with return code
     * 2.
     */
    private int discoverSites (){
        try {
            findOrMakeSiteNode();
            stdout.println("Committing changes to database...");
            noFDSSession.commit();
            stdout.println("Done.");
        } catch (CJException e) {
            stderr.println("discover: error creating site node: " + e.getMessage());
            return 2;
        }
        return 0;
    }

    /**
     * Reaches the local BACnet device through the connection's client request processor and its
     * protocol; this requires connection to be set.
     */
    private BACnetDevice getDevice (){
        BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
        return rp.getProtocol().getDevice();
    }

    /**
     * Sends a Who-Is-Router broadcast, waits 2 seconds, and then creates a network node for each
     * network binding in the table. Counts before and after are printed and audited, so existing
     * networks are kept and only new ones are added.
     */
    private int discoverNetworks (){
        try {
            CoreNode site = findOrMakeSiteNode();
            List startingList = site.getChildrenByCategory(32768);
            stdout.println("Started with " + startingList.size() + " known networks.");
            auditLog.addDetail("Started with " + startingList.size() + " known networks.");

            BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
            // The -1 argument is passed through to sendWhoIsRouter unchanged.
            rp.getClientHelper().sendWhoIsRouter(-1);

            stdout.println("Searching...");
            // The replies are not awaited individually: pause sleeps for 2000 ms in four 500 ms
            // steps and checks for abort between them.
            pause(2000);

            // The binding table may also hold entries from earlier runs, and findOrMakeNetworkNode
            // returns existing nodes for those. Sorting by network number makes nodes get created
            // in ascending order.
            List bindings = device.getAddressBindingTable().getNetworkBindings();
            Collections.sort(bindings, new NetworkBindingsComparator());

            BACnetAddress addr;
            Iterator iter = bindings.iterator();
            while (iter.hasNext()){
                addr = (BACnetAddress)iter.next();
                CoreNode network = findOrMakeNetworkNode(addr.getNetwork());
            }
            // Network 0 is always ensured, even if no router reported any networks.
            findOrMakeNetworkNode(0); // no harm in making the 'local network'
            List endingList = site.getChildrenByCategory(32768);
            stdout.println("Ended with " + endingList.size() + " known networks.");
            auditLog.addDetail("Ended with " + endingList.size() + " known networks.");

        } catch (CJException e) {
            stderr.println("discover: error creating network node(s): " + e.getMessage());
            return 2;
        }
        return 0;
    }

    private int discoverDevices (){
        // Full device discovery: networks first, then each network node in category 32768 under
        // the site is scanned in turn.
        discoverNetworks();

        try {
            CoreNode site = findOrMakeSiteNode();
            Iterator networks = site.getChildrenByCategory(32768).iterator();
            while (networks.hasNext()){
                // checkAbort between networks lets the user stop a long scan; the resulting
                // CoreProcessInterruptException returns 2. Errors for a single network are handled
                // inside discoverDevices(int), so the loop goes on to the next one.
                checkAbort();
                CoreNode network = (CoreNode)networks.next();
                discoverDevices(network.getIntAttribute(CoreNode.NETWORK_NUMBER));
            }
            return 0;
        } catch (CoreProcessInterruptException e) {
            stderr.println("discovery interrupted by user.");
            return 2;
        } catch (CJException e) {
            stderr.println("discover error: " + e.getMessage());
            return 2;
        }
    }

    /**
     * Scans one network. It ensures the network node exists, sends Who-Is to that network, waits
     * for the configured timeout and creates a device node for each binding on that network.
     * Bindings that fail are printed and skipped.
     */
    private int discoverDevices (int network){
        try {
            CoreNode networkNode= findOrMakeNetworkNode(network);
            List startingList = networkNode.getChildrenByCategory(4352);
            stdout.println("Started with " + startingList.size() + " known devices on network " + network + ".");
            auditLog.addDetail("Started with " + startingList.size() + " known devices on network " + network + ".");

            // Network, low and high are passed as network, -1, -1, so this Who-Is carries no
            // instance range.
            sendWhoIs(network, -1, -1);
            stdout.println("Searching...");
            // The wait comes from the product property "bacnet.discover.timeout" in seconds,
            // default 3. So 3 gives pause(3000), which is six 500 ms sleeps.
            int discover_timeout = CJProduct.getIntProperty("bacnet.discover.timeout", 3);
            pause(discover_timeout * 1000); //continue after the timeout (default 3 seconds)

            // The table holds bindings for every network, so each is filtered by network number
            // below. Sorting by device identifier creates devices in ascending order.
            List bindings = device.getAddressBindingTable().getAddressBindings();
            Collections.sort(bindings, new AddressBindingComparator());

            BACnetAddressBinding binding;
            BACnetAddress addr;
            int objid, type, instance;
            Iterator iter = bindings.iterator();
            while (iter.hasNext()){
                try {
                    binding = (BACnetAddressBinding)iter.next();
                    addr = binding.getAddress();
                    if (addr.getNetwork() != network)
                        continue;
                    objid = BACnet.getObjidInstance(binding.getDevid());
                    // Instance -1 and 0x3FFFFF (4194303, BACnet's reserved wildcard instance) are
                    // not real devices, so they are skipped.
                    if (objid == -1 || objid == 0x3FFFFF)
                        continue;
                    // The MAC address decides the network's media type and the device's MAC
                    // attribute; see findOrMakeDeviceNode.
                    CoreNode device = findOrMakeDeviceNode(network, objid, addr.getMacAddress());
                    stdout.println("Found " + device.getAttribute(CoreNode.DISPLAY_NAME));
                    auditLog.addDetail("Found " + device.getAttribute(CoreNode.DISPLAY_NAME));
                } catch (CJException e) {
                    stderr.println("discover: error creating device node(s): " + e.getMessage());
                }
            }
            List endingList = networkNode.getChildrenByCategory(4352);
            stdout.println("Ended with " + endingList.size() + " known devices on network " + network + ".");
            auditLog.addDetail("Ended with " + endingList.size() + " known devices on network " + network + ".");
            return 0;
        } catch (CJException e) {
            stderr.println("discover: error creating device node(s): " + e.getMessage());
            return 2;
        }
    }

    /**
     * Full object discovery: runs discoverDevices() first, so networks and devices are refreshed,
     * and then walks every device node under every network, scanning each device's object list.
     */
    private int discoverObjects (){
        try {
            discoverDevices();
            CoreNode site = findOrMakeSiteNode();
            Iterator networks = site.getChildrenByCategory(32768).iterator();
            while (networks.hasNext()){
                checkAbort();
                CoreNode network = (CoreNode)networks.next();
                Iterator devices = network.getChildrenByCategory(4352).iterator();
                while (devices.hasNext()){
                    checkAbort();
                    CoreNode device = (CoreNode)devices.next();
                    // The device's instance number, not its node, is passed on, because
                    // discoverObjects(int) finds the node again by path after binding.
                    int instance = device.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
                    stdout.println("trying device " + instance);
                    discoverObjects(instance);
                }
            }
            return 0;
        } catch (CoreProcessInterruptException e) {
            stderr.println("discovery interrupted by user.");
            return 2;
        } catch (CJException e) {
            stderr.println("discover: error discovering objects: " + e.getMessage());
            return 2;
        }
    }

    /**
     * Binds to one device instance, finds its node at the fixed discovered path and creates its
     * objects. Returns 2 if the device cannot be bound, or if the node is missing because the
     * device was never discovered.
     */
    private int discoverObjects (int device){
        try {
            stdout.println("Binding to device " + device + "...");
            BACnetAddressBinding binding;
            // The first lookup passes 0 as its second argument. Only if no binding exists is a
            // Who-Is sent to network 0xFFFF, the BACnet global broadcast, with low and high both
            // equal to the device, and the lookup is then retried with 3.
            binding = this.device.getAddressBindingTable().getAddressBinding(BACnet.makeObjid(8, device), 0);
            if (binding == null) {
                sendWhoIs(0xFFFF, device, device);
                binding = this.device.getAddressBindingTable().getAddressBinding(BACnet.makeObjid(8, device), 3);
                if (binding == null) {
                    stderr.println("Error - unable to bind to the device " + device);
                    auditLog.addDetail("Error - unable to bind to the device " + device);
                    return 2;
                }
            }
            // The path rebuilds the names used by findOrMakeNetworkNode and findOrMakeDeviceNode.
            // For example, network 5 and device 1234 give
            // /trees/network/discovered/network5/device1234.
            int network = binding.getAddress().getNetwork();
            CoreNode deviceNode = getNode(getCurrentNode(), "/trees/network/discovered/network" + network + "/device" + device);
            return doCreateObjects(deviceNode);
        } catch (CJException e) {
            stderr.println("discover error: " + e.getMessage());
            return 2;
        }
    }

    /**
     * Pairs an object identifier with the name read from the device. "???" is used when the name
     * could not be read.
     */
    private class ObjectAndName{
        private int objid;
        private String name;

        public ObjectAndName(int objid, String name) {
            this.objid = objid;
            this.name = name;
        }

        public int getObjid() {
            return objid;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString()
        {
           return BACnet.intToDisplayString(objid) + " - " + name;
        }
    }
    
  /**
   * Builds the per-object property list for the name reads: only property 77 with -1 for both
   * other arguments. Each chunk reuses this one list for every object.
   */
  private List<PropertyData> generatePropertiesList()
  {
    List<PropertyData> proplist = new ArrayList<PropertyData>();
    // Add the name property
    proplist.add(new PropertyData(77, -1, -1));
    
    return proplist;
  }
    
  /**
   * Progress shared between the ReadPropertyMultiple reader and the ReadProperty fallback.
   * lastscan is the index of the first object not yet read, remaining is how many are left, and
   * the list collects results, so a fallback resumes where the chunked read stopped.
   */
  private class ResultInfoContainer{
      int lastscan;
      int remaining;
      List<ObjectAndName> objNameList;

      public ResultInfoContainer(int start, int size, List<ObjectAndName> objList)
      {
        lastscan = start;
        remaining = size;
        objNameList = objList;
      }
      
      public int getLastScan()
      {
        return lastscan;
      }
      public int getRemaining()
      {
        return remaining;
      }
      public List<ObjectAndName> getObjectNameList()
      {
        return objNameList;
      }
      
      /**
       * Called after each completed chunk, so a failure in the middle of a chunk leaves the
       * counters at the last completed chunk.
       */
      public void update(int start, int size)
      {
          lastscan = start;
          remaining = size;         
      }
  }
  
  /**
   * Reads names one object at a time, starting at results.getLastScan() and running to the end of
   * the list. A failed read stores "???" and the loop continues. It never updates the counters, so
   * it is the last reader to run.
   */
  private void readObjectNamesByReadProperty(Connection conn, String devid, List<Integer>objlist, ResultInfoContainer results)
  {
      for (int i = results.getLastScan(); i < objlist.size(); i++)
      {
          int oid = objlist.get(i).intValue();
          int type = BACnet.getObjidType(oid);
          int instance = BACnet.getObjidInstance(oid);
          String displayName = "";
          try
          {
              displayName = RPUtility.readPropertyAsString(conn, devid, type + ":" + instance, (short) 77, -1);
          }
          catch (CJException e)
          {
              displayName = "???";
          }
          results.getObjectNameList().add(new ObjectAndName(oid, displayName));
      }
  }
  
  /**
   * Reads names in chunks of chunk_size objects per ReadPropertyMultiple request, appending to the
   * shared list and advancing the counters after each chunk. Exceptions from RPMUtility propagate
   * to getObjectNames, which decides on the fallback.
   */
  private void readObjectNamesByReadPropertyMultiple(Connection conn, String devid, List<Integer>objlist, int chunk_size,
          ResultInfoContainer results) throws CJException
  {
      // The local remaining and lastscan copies drive the chunk math, while the loop condition
      // checks results. Both are kept equal by the update at the end of each pass.
      int remaining = results.getRemaining(); //original size of the object list
      int lastscan = results.getLastScan();

      List<PropertyData> properties = generatePropertiesList();
      List<BACnetMultiplePropertyContainer> rpmdata = new ArrayList<BACnetMultiplePropertyContainer>();
      // Worked example: 250 objects with chunk 100 give chunks of 100, 100 and 50. After the
      // third, remaining is 0 and the loop ends.
      chunk_size = Math.min(chunk_size, remaining);
      while (results.getRemaining() > 0)
      {      
    	  rpmdata.clear();
          for (int i = 0; i < chunk_size; i++)
          {
              // Object i of the chunk is entry lastscan + i of the full list, converted to the
              // string form used as the object identifier.
              String objstring = BACnet.intToString(objlist.get(i + lastscan).intValue());
              BACnetMultiplePropertyContainer bopc = new BACnetMultiplePropertyContainer(devid, objstring, properties);
              rpmdata.add(bopc);
          }
          
          // One request covers the whole chunk. The result maps each object identifier to its
          // property values, and only the name property was requested.
          Map<Integer, Map<PropertyData, Object>>objMap = RPMUtility.readPropertyMulti(conn, rpmdata, true, false);
          String displayName = "";
          for (Integer objid:objMap.keySet()) 
          {
        	  Map<PropertyData, Object> props = objMap.get(objid);
        	  Set<PropertyData> keys = props.keySet();
        	  // Only one property was requested, so the first key is the name property.
        	  PropertyData item = keys.iterator().next();
        	  Object o = props.get(item);
        	  displayName = "???";
        	  // An error value and any type other than String both leave "???"; only a String
        	  // result becomes the name.
        	  if (o instanceof BACnetException)
        		  displayName = "???";
        	  else if (o instanceof String) 
        		  displayName = o.toString();	  
              results.getObjectNameList().add(new ObjectAndName(objid, displayName));   
          }
          // The last chunk shrinks to what is left, so no index past the end of objlist is read.
          lastscan += chunk_size;
          remaining -= chunk_size;
          chunk_size = Math.min(chunk_size, remaining);
          results.update(lastscan, remaining);
      }
  }
  
  /**
   * Returns a name for each object in objlist, preferring chunked ReadPropertyMultiple. It falls
   * back to single reads for lists shorter than 2, for devices that reject the service, or after
   * any other CJException. A no-response error ends reading and returns whatever was collected.
   */
  private List<ObjectAndName> getObjectNames(Connection conn, String devid, List<Integer> objlist)
  {
      // List of objects with their names, filled in by the readers below
    List<ObjectAndName> objNameList = new ArrayList<ObjectAndName>(); 
    
    // The chunk limit comes from "bacnet.max_rpm_request.size" and defaults to the list size, so
    // without the property the whole list goes in one request.
    int MAX_RPM_CHUNK_ALLOWED = CJProduct.getIntProperty("bacnet.max_rpm_request.size", objlist.size());
    int chunk_size = Math.min(objlist.size(), MAX_RPM_CHUNK_ALLOWED);
    ResultInfoContainer results = new ResultInfoContainer(0, objlist.size(), objNameList);
    
    try
    {
        try
        {
            // With 0 or 1 objects, chunk_size is below 2 and single reads are used; with 0 objects
            // the reader's loop simply does nothing.
            if (chunk_size < 2) // chunks too small for RPM, read one at a time
            {
                readObjectNamesByReadProperty(conn, devid, objlist, results);
            }
            else     
            {
            	readObjectNamesByReadPropertyMultiple(conn, devid, objlist, chunk_size, results);
            }
        }
        catch(BACnetRejectException bex)
        {
            // Only an unrecognized-service reject means the device lacks ReadPropertyMultiple. In
            // that case single reads continue from the last completed chunk; any other reject
            // reason is rethrown.
            if(bex.getReason() == BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue())
            {
                stdout.println("Device does not support RPM.  Using RP to read object names.  Please wait...");
                readObjectNamesByReadProperty(conn, devid, objlist, results);
            }
            else
            {
                throw bex;
            }
        }
        catch(CommNoResponseException cex)
        {
            // No response is not retried, so the list may be partial or empty. doCreateObjects
            // then creates nodes only for the names collected.
            stderr.println("No response from device: " + devid + "" + " Error: " + cex.getMessage());
        }
    }
    catch (CJException ex) 
    {
    	// The fallback resumes at results.getLastScan(), keeping names already collected from
    	// completed chunks.
    	stderr.println("Other Error just while reading using RPM, continuing using old method. ");
        readObjectNamesByReadProperty(conn, devid, objlist, results);
    }
    return results.getObjectNameList();
  }

       
    /**
     * Reads the device's object list, gets all names, and creates or finds an object node under
     * the device's driver for each non-device object. Commits in batches, then resets
     * DeviceAndObjectCache. Returns 2 on any CJException.
     */
    private int doCreateObjects (CoreNode deviceNode) {
        CJTimer timer = new CJTimer();
        try {
            String devid = "8:" + deviceNode.getIntAttribute(CoreNode.INSTANCE_NUMBER);
            stdout.println("Reading Object List (this may take a while)...");
            auditLog.addDetail("Read Object List for device " + devid);            
            // The device identifier is "8:" plus the node's instance number, for example "8:1234".
            List<Integer> list = ObjectDiscovery.getObjectList(this.connection, devid);
            //Get all the object names using a RPM operation to get the optimized discovery speed.
            List<ObjectAndName> objlist = getObjectNames(connection, devid, list);
           // An empty list, from a device with no objects or no answer, skips both the commit and
           // the cache reset.
           if (objlist.isEmpty()) {
            	stdout.println("No objects found.");
            	auditLog.addDetail("No objects found.");
            } else {
                stdout.println("Processing Object List...");
                // Batch size comes from "bacnet.discover.commit.count", default 1000. Because the
                // counter is pre-incremented and compared with >, the first commit happens on the
                // 1001st object, and the counter then restarts from 0.
                int commitCount = CJProduct.getIntProperty("bacnet.discover.commit.count", 1000);
                int runningCount = 0;
                
                for (ObjectAndName objname : objlist) {        
                    checkAbort();
                    int oid = objname.getObjid();
                    int type = BACnet.getObjidType(oid);
                    int instance = BACnet.getObjidInstance(oid);
                    // Type 8 is the device object itself, which is already represented by the
                    // device node, so it gets no object node.
                    if (type != 8) {
                        CoreNode node = findOrMakeObjectNode(deviceNode, type, instance, objname.getName());
                        stdout.println("Found " + node.getAttribute(CoreNode.DISPLAY_NAME));
                        auditLog.addDetail("Found " + node.getAttribute(CoreNode.DISPLAY_NAME));
                        if (++runningCount > commitCount) {                	
                            noFDSSession.commit();
                            runningCount = 0;
                        }
                    }
                }
            	// The final commit covers the last partial batch; the cache is reset only after
            	// everything is committed.
            	noFDSSession.commit();
            	DeviceAndObjectCache.resetCache();
            }            
            stdout.println("Done in " + timer.elapsed(TimeUnit.SECONDS) + " seconds.");
        } catch (CJException e) {
            stderr.println("discover error: " + e.getMessage());
            return 2;
        }
        return 0;
    }

    

    /**
     * Returns /trees/network/discovered, cloning it from the site prototype on first use with
     * LAST_SCAN 0 and the default time zone. It also creates the local network 0 at that point.
     */
    private CoreNode findOrMakeSiteNode () throws CJException {
        CoreNode root = noFDSSession.getRoot();
        // tryToGetNode turns a failed path lookup into null, so a missing site means "create"
        // rather than error.
        CoreNode site = tryToGetNode(root, "/trees/network/discovered");
        if (site == null){
            site = makeNode(getNode(root, "/trees/network"), "/defs/core/discoveryclones/site", "discovered", null);
            site.setIntAttribute(CoreNode.LAST_SCAN, 0);
            ((CoreSiteNode)site).setTimeZone(CJTimeZone.getTZId(TimeZone.getDefault().getDisplayName()), false);
            auditLog.addDetail(site.getPath() + " added");

            // findOrMakeNetworkNode calls back into this method. It relies on the just-cloned site
            // being found by path on that second call; otherwise the two methods would recurse.
            findOrMakeNetworkNode(0); // no harm in making the 'local network'
        }
        return site;
    }

    /**
     * Returns the child "network<N>" of the site, creating it from the network prototype when
     * missing. New networks get the connection as target, their number and LAST_SCAN 0, and are
     * committed at once.
     */
    private CoreNode findOrMakeNetworkNode (int networkNumber)
            throws CJException
    {
        CoreNode site = findOrMakeSiteNode();
        // The reference name is the only key, so a duplicate network number returns the existing
        // node unchanged.
        if (site.hasChild("network" + networkNumber)){
            return site.evalToNode("network" + networkNumber);
        }
        // Network 0 is shown as "Local Network"; others as "Network <N>", for example "Network 5".
        CoreNode network = makeNode(site, "/defs/core/discoveryclones/bacnet_network",
                "network" + networkNumber, networkNumber == 0 ? "Local Network" : "Network " + networkNumber);
        // The ~connection child points the network at this connection, so later field access to
        // its devices uses the same connection path.
        network.getChild("~connection").setAttribute(CoreNode.TARGET, connection.getConnectionPath());
        network.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(networkNumber));
        network.setIntAttribute(CoreNode.LAST_SCAN, 0);
        auditLog.addDetail(network.getPath() + " added");
        noFDSSession.commit();
        return network;
    }

    /**
     * Finds or creates device<N> under the network node. Either way it then commits, refreshes the
     * device's name, and reads its supported services and protocol info from the field, so
     * existing devices are also refreshed on every discovery.
     */
    private CoreNode findOrMakeDeviceNode (int networkNumber, int deviceNumber, byte[] macAddress)
            throws CJException
    {
        CoreNode network = findOrMakeNetworkNode(networkNumber);
        CoreNode device = null;

        // Only newly created devices get the MAC, media type, LAST_SCAN and driver setup below.
        if (network.hasChild("device" + deviceNumber)){
            device = network.evalToNode("device" + deviceNumber);
        } else {
            device = makeNode(network, "/defs/core/discoveryclones/bacnet_device" ,
                    "device" + deviceNumber, "Device " + deviceNumber);
            device.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(deviceNumber));

            // A 1-byte MAC is an MS/TP station address, and the network is marked MS/TP.
            if (macAddress.length == 1){
                network.setAttribute(CoreNode.MEDIA_TYPE, MediaType.MS_TP.toString());
                device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.MS_TP, 0xBAC0));
            } else if (macAddress.length != 6){
                device.setAttribute(CoreNode.MAC_ADDRESS, CoreOctetStringNode.byteArrayToString(macAddress));
            } else if (macAddress[4] == (byte)0xBA && macAddress[5] == (byte)0xC0){
                network.setAttribute(CoreNode.MEDIA_TYPE, MediaType.BACNET_IP.toString());
                device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.BACNET_IP, 0xBAC0));
            } else {
                network.setAttribute(CoreNode.MEDIA_TYPE, MediaType.ETHERNET.toString());
                device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.ETHERNET, 0xBAC0));
            }

            //Add the LAST_SCAN attribute to the device node
            java.util.Date scantime = new java.util.Date();
            // LAST_SCAN is the creation time in epoch milliseconds. The "here" forms of doObjects
            // and doExportAll check for it.
            device.setAttribute(CoreNode.LAST_SCAN, Long.toString(scantime.getTime()));

            // A device cannot be built without a driver definition, so a null here aborts with
            // instructions.
            String realDriverName = ((CoreHWDevice)device).getLatestDriverDefinition();
            if (realDriverName == null)
                throw new CJException("Could not locate a driver of name 'drv_autodiscovered_*' to create device with.  " +
                        "Locate one and put it in your drivers directory.  Then try again.");

            CoreBACnetEquipmentNode driver = (CoreBACnetEquipmentNode) device.getChild("driver");
            // Auditing on the root session is switched off only around setDefinition and then
            // switched back on.
            CoreDataSession.getRootSession().setAuditEnabled(false);
            driver.setDefinition(realDriverName);
            CoreDataSession.getRootSession().setAuditEnabled(true);
            CoreNode driverdevice = driver.getChild("device");
            // The driver's device object gets its BACnet identifier, for example "8:1234", so
            // field reads under driver/device address this instance.
            driverdevice.evalAndSet("object_identifier.value", "8:" + deviceNumber);
            driverdevice.setAttribute(CoreNode.LAST_SCAN, Long.toString(scantime.getTime()));

            auditLog.addDetail(device.getPath() + " added");
        }

        // Committing first makes the device visible in the current node's session. There the name
        // is uploaded and services are read, and both sessions are then committed.
        noFDSSession.commit();
        CoreNode originalSessionDevice = getCurrentNode().getSession().getCorrespondingCoreNode(device);
        updateDeviceNode(originalSessionDevice, deviceNumber);        
        setServicesSupported((CoreBACnetHWDevice)originalSessionDevice);
        
        noFDSSession.commit();
        getCurrentNode().getSession().commit();

        return device;
    }

    /**
     * Opens a field session (mode 8) for the device and reads its protocol_services_supported from
     * the field. It copies each service flag into the device's protocol node, then uploads
     * protocol version, revision and max APDU. A device that does not respond is ignored, and the
     * field session is always closed.
     */
    private void setServicesSupported(CoreBACnetHWDevice device) throws CJException
    {
        CoreDataSession fieldSession = null;
        try {
            fieldSession = CoreDataSession.open(device.getSession().getUserSession(), 8);
            CoreBACnetHWDevice fieldDevice = (CoreBACnetHWDevice) fieldSession.getCorrespondingCoreNode(device);
            CoreNode fieldDriverDevice = fieldDevice.evalToNode("driver/device");

            //get the fieldNode
            CoreNode protoServices = fieldDriverDevice.getChild("protocol_services_supported");

            //save the value in the database.
            CoreNode protocolNode = device.getBacnetProtocolNode();
            // Flags are matched by reference name, so each field child must have a child of the
            // same name under the database protocol node.
            CoreNode enabledServices = protocolNode.getChild("protocol_services_supported");

            //  Read the protocol_services_supported sub-node from the device and
            //  find all the services supported.
            protoServices.makeFresh(9, 5000L);
            // makeFresh(9, 5000L) on the parent just above is what refreshes these children before
            // their values are copied.
            List<CoreNode> list = protoServices.getSortedChildren();
            for (CoreNode proto: list) {
                CoreNode enabled = enabledServices.getChild(proto.getReferenceName());
                //save the value we read.
                enabled.asBoolean().setValue(proto.asBoolean().getValue());
            }
            // Whether the device supports ReadPropertyMultiple decides how the three protocol
            // values are read next.
            boolean rpm_supported = protoServices.getChild("read_property_multiple").asBoolean().getValue();

            //Also find the Vendor stuff.
            uploadAndSaveDriverInfo(fieldDriverDevice, protocolNode, rpm_supported);
        } catch (CommNoResponseException ex) {
            //don't care if the device doesn't respond.
            return;
        } finally {
            if (fieldSession != null)
                fieldSession.close();
        }
    }

    /**
     * Saves protocol_version, protocol_revision and Max_APDU_Length_Accepted into the protocol
     * node, using one ReadPropertyMultiple on the device object when supported, otherwise three
     * single field reads.
     */
    private void uploadAndSaveDriverInfo(CoreNode fieldDriverDevice, CoreNode protocolNode, boolean rpm_supported)
            throws CJException {
        if (rpm_supported)
        {
            try {
                Connection conn = ConnectionManager.connectTo(fieldDriverDevice).getConnection();

                String devid = ((CoreObjectNode)fieldDriverDevice).getObjectId();
                // Each value is saved only if it came back as a String, parsed as an integer. Any
                // other result type, such as an error, leaves that property unsaved.
                Map<PropertyData, Object> result = RPMUtility.readPropertyMult(conn, devid, devid, propList, true);
                Object value = result.get(protocol_version);
                if (value instanceof String)
                    saveUns(protocolNode, "protocol_version", new Integer((String)value));

                value = result.get(protocol_revision);
                if (value instanceof String)
                    saveUns(protocolNode, "protocol_revision", new Integer((String)value));

                value = result.get(max_apdu_length_accepted);
                if (value instanceof String)
                    saveUns(protocolNode, "Max_APDU_Length_Accepted", new Integer((String)value));
            }
            catch (BACnetRejectException ex)
            {
                // A device that claims ReadPropertyMultiple but rejects it as unrecognized is
                // retried through the single-read branch. Other reject reasons end the method
                // without saving anything.
                if(ex.getReason() == BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue())
                {
                    uploadAndSaveDriverInfo(fieldDriverDevice, protocolNode, false);
                }
            }
        } else
        {
            // In this branch a failure reading version or max APDU propagates; only the revision
            // read, below, is allowed to fail silently.
            uploadAndSaveUns(fieldDriverDevice, "protocol_version", protocolNode);
            uploadAndSaveUns(fieldDriverDevice, "Max_APDU_Length_Accepted", protocolNode);
            try {
                uploadAndSaveUns(fieldDriverDevice, "protocol_revision", protocolNode);
            } catch (CJException ex) {
                //robustness issue - may be that driver just configured and doesn't have up to date info.
                //hopefully db will update on its own over time.
            }                
        }
    }

    /**
     * Refreshes the named field property and copies its unsigned value to the same-named child of
     * the protocol node.
     */
    private void uploadAndSaveUns(CoreNode fieldDriverDevice, String ref, CoreNode protocolNode)
            throws CJException
    {
        //get the field value
        CoreNode fieldNode = fieldDriverDevice.getChild(ref);
        // makeFresh(9, 5000L) is the same refresh call used for the services list.
        fieldNode.makeFresh(9, 5000L);

        //save the DB value
        saveUns(protocolNode, ref, fieldNode.asUnsigned().getValue());
    }

    /**
     * Writes an unsigned value into the protocol node's child named ref; a missing child
     * propagates as an exception.
     */
    private void saveUns(CoreNode protocolNode, String ref, int value) throws CJException
    {
        CoreNode dbNode = protocolNode.getChild(ref);
        dbNode.asUnsigned().setValue(value);
    }

    /**
     * Uploads driver/device/object_name and uses it as the display name of both the device and its
     * driver device. An evaluation error for the path propagates.
     */
    private void updateDeviceNode (CoreNode device, int deviceNumber) throws CJException {
        String deviceName = uploadString(device, "driver/device/object_name");
        // "???" is uploadString's failure marker. In that case an existing non-empty display name
        // is kept, otherwise "Device <N>" is used.
        if (deviceName.equals("???")){
            String oldDisplayName = device.getDisplayName();
            if (oldDisplayName != null && oldDisplayName.length() > 0)
                deviceName = oldDisplayName;
            else
                deviceName = "Device " + deviceNumber;
        }
        device.evalAndSet(".display-name", deviceName);
        device.evalAndSet("driver/device.display-name", deviceName);
    }


    /**
     * Finds or creates the object node under the device's driver in noFDSSession. The device node
     * may come from another session and is mapped first. Existing nodes are returned unchanged, so
     * the display name given is used only on creation.
     */
    private CoreNode findOrMakeObjectNode (CoreNode originalDeviceNode, int type, int instance, String displayName)
            throws CJException
    {
        //deviceNode jumps session here:        
        CoreNode deviceNode = noFDSSession.getCorrespondingCoreNode(originalDeviceNode);
        
        // The reference name is the lowercased type name plus the instance.
        String typeName = BACnet.objectTypeIntToString(type).toLowerCase();
        String referenceName = typeName + instance;
        // Names must not start with a digit. If the type name itself starts with one, for example
        // "300" for instance 5, which would give "3005", it becomes "T300_5".
        if (Character.isDigit(referenceName.charAt(0))){
        	referenceName = "T" + typeName + "_" + instance;
        }
        CoreNode driverNode = deviceNode.getChild("driver");
        CoreNode object = null;

        // The reference name is the only key, so a repeat discovery returns the existing object
        // node.
        if (driverNode.hasChild(referenceName))
            object = driverNode.evalToNode(referenceName);
        else {
            // The prototype path is built from the model name for the type; see
            // makeMbNameFromType.
            object = makeObjectNode(driverNode, "/defs/cbs/modeled/bacnet/" + 
                    makeMbNameFromType(type) + "/data/%cb_referencename",
                    referenceName, displayName);
            // The identifier is rebuilt from type and instance into its string form, so the node
            // addresses the object it was found as.
            object.evalAndSet("object_identifier.value",
                    BACnet.intToString(BACnet.makeObjid(type, instance)));

            //Add the LAST_SCAN attribute to the object node
            java.util.Date scantime = new java.util.Date();
            object.setAttribute(CoreNode.LAST_SCAN, Long.toString(scantime.getTime()));

            auditLog.addDetail(object.getFullPath() + " added");
        }
        return object;
    }

    /**
     * Evaluates a path relative to a node; an absolute path such as /trees/network ignores the
     * starting node.
     */
    private CoreNode getNode (CoreNode relativeTo, String path) throws CoreExpressionException {
        return relativeTo.evalToNode(path);
    }

    /**
     * Returns null instead of throwing when the path does not evaluate, which findOrMakeSiteNode
     * uses as "not found".
     */
    private CoreNode tryToGetNode (CoreNode relativeTo, String path){
        try {
            return getNode(relativeTo, path);
        } catch (CJException e) {
            return null;
        }
    }

    /**
     * Clones a prototype under parent with the given reference name; a null displayName leaves the
     * clone's own display name.
     */
    private CoreNode makeNode (CoreNode parent, String prototypePath, String referenceName, String displayName)
            throws CoreExpressionException, CJDataValueException
    {
        CoreNode prototype = parent.evalToNode(prototypePath);
        CoreNode child = prototype.clone(parent, referenceName);
        if (displayName != null)
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        return child;
    }

    /**
     * Like makeNode, but after cloning it lets EquipmentDefinitionBuilder fix up the definition
     * attributes of the clone against its prototype.
     */
    private CoreNode makeObjectNode (CoreNode parent, String prototypePath, String referenceName, String displayName)
            throws CoreExpressionException, CJDataValueException
    {
        CoreNode prototype = parent.evalToNode(prototypePath);
        CoreNode child = prototype.clone(parent, referenceName);

        EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(parent.getSession());
        edb.fixupMbDefinitionAttributes(prototype, child);
        
        if (displayName != null)
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        
        return child;
    }
    
    /**
     * Sends a Who-Is on the given network limited to instances low to high, through the
     * connection's client helper. Replies arrive asynchronously in the binding table.
     */
    private void sendWhoIs(int network, int low, int high)
    {
        BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
        rp.getClientHelper().sendWhoIs(network, low, high);
    }

    /**
     * Marks the node's value download complete, then refreshes it with makeFresh(3). Returns that
     * result, or false after printing any exception.
     */
    private boolean upload (CoreNode node){
        try {
            node.setValueDownloadComplete();
            return node.makeFresh(3);
        } catch (Exception e){
            stderr.println("Error during upload of " + node + " Exception: " + e.getMessage());
            return false;
        }
    }
    /**
     * Path form of uploadString. Only the path evaluation can throw; upload failures become "???".
     */
    private String uploadString(CoreNode relativeTo, String path) throws CoreExpressionException {// throws when the path can't be evaluated
        return uploadString(relativeTo.evalToNode(path));
    }
    /**
     * Returns the node's freshly uploaded value as a string, or "???" when makeFresh(3) fails or
     * throws. Callers treat "???" as "name unknown".
     */
    private String uploadString (CoreNode node){
        try {
            node.setValueDownloadComplete();
            return node.makeFresh(3) ? node.getValueString() : "???";
        } catch (Exception e){
            stderr.println("Error during makefresh of " + node + " Exception: " + e.getMessage());
            return "???";
        }
    }

    /**
     * Maps a BACnet object type number to the model name used in the object prototype path
     * /defs/cbs/modeled/bacnet/<model>/data/%cb_referencename.
     */
    private static String makeMbNameFromType(int type) {
        switch (type) {
        case  0: return "M$MBAI"; // analog input
        case  1: return "M$MBAO"; // analog output
        case  2: return "M$MBAV"; // analog value
        case  3: return "M$MBBI"; // binary input
        case  4: return "M$MBBO"; // binary output
        case  5: return "M$MBBV"; // binary value
        case  6: return "M$MBCAL"; // calender???
        case  7: return "M$MBCMD"; // command???
        case  8: return "M$MBDEV"; // device
        case  9: return "M$MBEE"; // event enrollment
        case 10: return "M$MBFIL"; // file???
        case 11: return "M$MBGRP"; // group
        case 12: return "M$MBLOOP"; // loop
        case 13: return "M$MBMSI"; // multi-state input
        case 14: return "M$MBMSO"; // multi-state output
        case 15: return "M$MBNC"; // notification class
        case 16: return "M$MBPRG"; // program
        case 17: return "M$MBSCHED$Any"; // schedule (use Any version for now)
        case 18: return "M$MBAVG"; // averaging???
        case 19: return "M$MBMSV"; // multi-state value
        case 20: return "M$MBTREND"; // trend log
        case 23: return "M$MBACC"; //list of various accumulator types
        case 24: return "M$MBPC"; //program code
        case 25: return "M$MBEL"; //event logs
        case 26: return "M$MBGGRP"; //global group
        case 27: return "M$MBTLM"; //time/date master
        case 28: return "M$MBLC"; //load control
        case 29: return "M$MBSTV";
        case 39: return "M$MBBSV"; //bitstring value
        case 40: return "M$MBCSV"; //characterstring value
        case 41: return "M$MBDPV"; //datepattern value
        case 42: return "M$MBDV"; //date value
        case 43: return "M$MBDTPV"; //datetime pattern value
        case 44: return "M$MBDTV"; //datetime value
        case 45: return "M$MBIV"; //integer value
        case 46: return "M$MBLAV"; //large analog value
        case 47: return "M$MBOSV"; //octet string value
        case 48: return "M$MBPIV"; //positive integer value
        case 49: return "M$MBTPV"; //time pattern value
        case 50: return "M$MBTV"; //time value

        case 678: return "M$MBBAF";
        case 679: return "M$MBPDBAF";
        case 771: return "M$MBCOLLECTOR";
        case 773: return "M$MBTABLE";
        // other types: look up the model name in the product properties
        default: {
          // Unlisted types, for example 30, look up the product property "BACnet_30" and fall back
          // to M$MBOBJ when it is not set.
          String str = "BACnet_" + type;
          return CJProduct.getProperty(str, "M$MBOBJ");
          }
        }
    }

    //------------------------------------------------------------------

    private void pause (int ms){
        // Waits in 500 ms steps so an abort request is noticed within half a second; interrupts
        // are ignored.
        checkAbort();
        // Up to 500 ms is one sleep. Longer waits use integer division, so 1250 ms sleeps twice,
        // 1000 ms in all.
        if (ms <= 500)
            try{Thread.sleep(ms);} catch (InterruptedException e){}
        else
            for (int i = 0; i < ms / 500; i++){
                checkAbort();
                try { Thread.sleep(500); } catch (InterruptedException e){}
            }
    }

    //------------------------------------------------------------------

     private static class AddressBindingComparator implements Comparator{
        /**
         * Orders address bindings by device identifier, ascending.
         */
        public int compare (Object o1, Object o2){
            BACnetAddressBinding b1 = (BACnetAddressBinding)o1;
            BACnetAddressBinding b2 = (BACnetAddressBinding)o2;
            int i1 = b1.getDevid();
            int i2 = b2.getDevid();
            return i1 - i2;
        }
    }

    private static class NetworkBindingsComparator implements Comparator{
        /**
         * Orders router addresses by network number, ascending.
         */
        public int compare (Object o1, Object o2){
            BACnetRouterAddress b1 = (BACnetRouterAddress)o1;
            BACnetRouterAddress b2 = (BACnetRouterAddress)o2;
            int i1 = b1.getNetwork();
            int i2 = b2.getNetwork();
            return i1 - i2;
        }
    }
    
    /**
     * Writes the discovered data under the parent process's current node to a file in the system
     * directory, named by the argument or "discovered_devices.discovery" by default. Returns 2 on
     * any failure and closes the writer in all cases.
     */
    private int doExportAll () {

        PrintWriter out = null;

        // The first call skips the subcommand word, so the second returns the optional file name.
        nextStringArg("");  // consume the word "export"
        String fileName = nextStringArg("discovered_devices.discovery");    // get the file name looking for default

        try {
            // The current node must carry LAST_SCAN, which every discovered site, network, device
            // and object gets on creation.
            CoreNode currentNode = getParent().getCurrentNode();
            //Check that we are pointing to a discovered node
            if ((currentNode.getAttribute(CoreNode.LAST_SCAN)) == null  ) throw new CJException("\"here\" node " + currentNode.getFullPath() +
                    "is not a discovered device");

            // Creates a File reference that is to be used for quick checks for the existence and
            // whether it is writable
            File outFile = new File(Core.getSystemDirectory(),fileName);
            // The base directory is compared after canonicalization, so names such as "../x" that
            // resolve outside it are refused before any file is created.
            File baseDir = new File(Core.getSystemDirectory(), ".");

            // Create the file and check that it can be written
            try {
                if (!isInsideDirectory(baseDir, outFile)) {
                    stderr.println("File '" + fileName + "' is not inside the system directory");
                    return 2;
                }
                // The file is created, if missing, before the write check, so canWrite tests a
                // file that exists.
                outFile.createNewFile();
                // if the file cannot be written then print an error
                if (!outFile.canWrite()) {
                    stderr.println("Can't write to file '" + outFile + "'");
                    return 2;
                }
            } catch (IOException e) {
                stderr.println("Error creating file '" + outFile + "': " + e.getMessage());
                return 2;
            }

            // Opening the PrintWriter truncates an existing file of the same name.
            out = new PrintWriter(outFile);

            // Create an exporter object and pass the file to write to.
            // The standard out and err used where possible for compatibility with other processes
            DiscoveryExporter exporter = new DiscoveryExporter(stdout,stderr);
            // The exporter writes to out and reports through this command's stdout and stderr.
            exporter.export(currentNode,out,fileName);
            stdout.println("Discover devices exported to " + fileName);
            return 0;

        } catch (CoreDatabaseException e) {
            stdout.println("discover: use of \"here\" implies that this process is running directly" +
                    " under a process that has a current database session - this is apparently not " +
                    "the case: " + e);
            return 2;
        } catch (CJException e) {
            stdout.println("discover: " + e.getMessage());
            return 2;            
        } catch (FileNotFoundException e) {
            stdout.println("discover: " + e.getMessage());
            return 2;
        } finally {
            // The writer is closed even when export throws, and out stays null on the early
            // returns before it is opened.
            if (out != null) out.close();
        }
    }    

    /**
     * True when the file's canonical path starts with the directory's canonical path plus a
     * separator. Canonicalization can throw IOException, which the caller reports.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops prefix matches on sibling names: base /sys becomes /sys/,
        // so /sysother/f is rejected while /sys/f is accepted.
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return filePath.startsWith(basePath);
    }
    
}
