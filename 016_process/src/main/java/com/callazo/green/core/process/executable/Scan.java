/*
 * Implements the shell "scan" command, which runs BACnet discovery and maintenance subcommands
 * over the first connected BACnet connection. commandMain resolves that connection and its local
 * BACnetDevice, then dispatches on the second argument. Most scans register an observer on a
 * DeviceFinder from BACnetDiscoveryManager, trigger a broadcast or scan, and unregister the
 * observer in a finally block. Other subcommands print router bindings, the eth0 hardware address
 * or RNet host details, or delete nodes under the single top-level network. pause sleeps in slices
 * so that checkAbort is polled during long waits.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.CommRnetUnconfiguredException;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.ShutdownInProgressException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.core.bacnet.discovery.BACnetDiscoveryManager;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.bacnet.discovery.DeviceFinder;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.bacnet.discovery.MismatchDetails;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.bacnet.discovery.ScanObserver;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Scan extends CoreCommandBase
{
  /**
   * Local BACnet device of the protocol behind connection; set by getDevice right after
   * connection, and read by findRouters.
   */
  private BACnetDevice device;
  private Connection connection;

  /**
   * Static command metadata: help text, description and privilege level 251, exposed through
   * getProcInfo.
   */
  public static final CoreProcInfo info;

  static
  {
    info = new CoreProcInfo();
    info.userType = CoreProcInfo.USERTYPE_NORMAL;
    info.helpType = CoreProcInfo.HELPTYPE_COMMON;
    info.userPriv = 251;
    info.description = "Scan for BACnet devices.";
    info.usage =
        "Available options:\r\n" +
        "scan routers .............scan for routers\r\n" +
        "scan devices  ............scan for all devices\r\n" +
        "scan code  ............scan devices using current discovery code\r\n" +
        "scan delete  ............deletes everything under top network\r\n" +
        "scan net  <#>............scan on specified network\r\n" +
        "scan host                id Rnet host and build it in database\r\n";

  }

  public static CoreProcInfo getProcInfo()
  {
    return info;
  }

  public int commandMain()
  {
    // The connection and device are resolved before the argument count is checked, so even a bare
    // "scan" fails with exit code 1 when no BACnet IP or RNet connection is found.
    try
    {
      // Look for a bacnet connected connection
      connection = DiscoveryUtility.findConnectedConnection();
      device = getDevice();
    }
    catch (CJException e)
    {
      stderr.println("BACnet IP or RNet Connection is not available. "+e.getMessage());
      return 1;
    }

    if (args.length < 2)
    {
      return usageError();
    }
    // args[0] is the command itself, so the subcommand is args[1]; an unrecognised subcommand does
    // nothing and still returns 0.
    if (args[1].equals("routers"))
    {
      findRouters();
    }
    else if (args[1].equals("devices"))
    {
      findDevices();
    }
    else if (args[1].equals("code"))
    {
      discoverAsClient();
    }
    else if (args[1].equals("delete"))
    {
      deleteTreeUnderTopNetwork();
    }
    else if (args[1].equals("net"))
    {
      // "net" and "code" run the same path; discoverAsClient reads the optional network number
      // from args[2] in either case.
      discoverAsClient();
    }
    else if (args[1].equals("host"))
    {
      buildRnetHost();
    }
    else if (args[1].equals("request"))
    {
        sendRequestRouterPortInfo();  
    }
    else if (args[1].equals("deep"))
    {
        scanDeviceStructure();  
    }
    else if (args[1].equals("shallow"))
    {
        scanShallow();  
    }
    else if (args[1].equals("conflicts"))
    {
        // Only this subcommand turns a failure into an exit code (2); the others report errors
        // themselves and return 0.
        try
        {
          detectNetworkConflicts();
        }
        catch (Exception e)
        {
          stderr.println(e.getMessage());
          return 2;
        }  
    }
    else if ( args[1].equals( "embed" ) ) {
      scanMSTPUnderEmbeddedRouter();
    }else if ( args[1].equals( "myaddress" ) ) {
      showPhysicalAddress();
    }
    else if ( args[1].equals( "cleanup" ) ) {
      BACnetDiscoveryManager.cleanUpActiveFindersMap();
    }
    return 0;
  }

  private void scanMSTPUnderEmbeddedRouter()
  {
    // Defaults to network 16100 unless exactly one non-blank third argument is given; a
    // non-numeric argument makes Integer.valueOf throw NumberFormatException.
    int net = 16100;
    if (args.length == 3 && !(args[2].trim().length()==0))
    {
        net = Integer.valueOf(args[2]);
    }
    DeviceFinder finder = null;
    DeviceFinder.Observer myObserver =new ScanObserver(" on net " + net, stdout);
    try{
      finder = BACnetDiscoveryManager.getDeviceFinder(net);
      finder.registerObserver( myObserver );
      finder.sendBroadcast( getUser() );
    }
    catch( CJException e ){
      e.printStackTrace();
    }
    finally{
      // finder stays null when getDeviceFinder throws, so there is no observer to unregister.
      if (finder != null){
         finder.unregisterObserver(myObserver);
        }
    }
  }

  private void showPhysicalAddress()
  {
    try
    {
      Enumeration<NetworkInterface> interfaces =  NetworkInterface.getNetworkInterfaces();
      String myAddress = "NOT FOUND!";
      while (interfaces.hasMoreElements())
        {
            NetworkInterface ni =  interfaces.nextElement();
            // Every non-loopback interface name is printed, but only the one named eth0 (any case)
            // supplies the address; without it the "NOT FOUND!" text is printed.
            if (!ni.isLoopback())
              {
                String name = ni.getName();
                stdout.println(name);
                if ( name.equalsIgnoreCase( "eth0" ) )
                {
                  byte []hwAddression = ni.getHardwareAddress();
                  myAddress = CJCommUtility.createEthernetAddressRawString( hwAddression );
                }
              }
      }
      stdout.println("Physical address is "+myAddress);
    }
    catch( Exception e )
    {
      stderr.println(e);
    }

  }

  private void detectNetworkConflicts() throws ConnectionException, ShutdownInProgressException
  {
    // Uses the global finder rather than a per-network one, and labels output as net -1.
    DeviceFinder finder  = BACnetDiscoveryManager.getGlobalDeviceFinder();
    DeviceFinder.Observer myObserver =new ScanObserver(" on net " + -1, stdout);
    try{
      finder.registerObserver( myObserver );
      finder.sendBroadcast( getUser() );
      // The observer stays registered for about 5 seconds so responses to the broadcast are
      // printed before unregistering; ConnectionException and ShutdownInProgressException
      // propagate to commandMain.
      pause(5000);
    }finally{
        finder.unregisterObserver(myObserver);
    }

  }

  private void buildRnetHost()
  {

    // Shadows the device field; this local holds the database node found or created for the host.
    CoreHWDevice device;
    CoreDataSession cds = null;
    try {
      cds = CoreDataSession.open();
      try{
          // Only an RNet connection has a host to build; for other connection types the session is
          // opened and closed with no output.
          if (connection instanceof BACnetRnetConnection){
              RnetHost host = RnetUtility.rnetHost(connection);
              device = DiscoveryUtility.findDevice( host, ((BACnetRnetConnection)connection), cds );
              if (device != null){
                  stdout.println("Found or created node " + device.getPath() + " for RNet host " + host.toString());
                }
        }
      }catch (CJException e){
        e.printStackTrace();
        stderr.println(e.getMessage());
        }
    }catch (CoreDatabaseException e){
      e.printStackTrace();
      }finally{
          if (cds != null) cds.close();
    }

  }

  private void  discoverAsClient(){
    // Default network is 52111; args[2] overrides it as in scanMSTPUnderEmbeddedRouter.
    int net = 52111;
    if (args.length == 3 && !(args[2].trim().length()==0))
    {
         net = Integer.valueOf(args[2]);
    }
    DeviceFinder finder = null;
    DeviceFinder.Observer myObserver =new ScanObserver(" on net " + net, stdout);
    try{
        finder = BACnetDiscoveryManager.getDeviceFinder(net);
        finder.registerObserver( myObserver );
        finder.sendBroadcast( getUser() );
    }
    catch( CJException e ){
        e.printStackTrace();
    }
    finally{
        if (finder != null){
          finder.unregisterObserver(myObserver);
        }
    }
  }

  private void  scanDeviceStructure(){
    int net = 52111;
    if (args.length == 3 && !(args[2].trim().length()==0))
    {
         net = Integer.valueOf(args[2]);
    }
    DeviceFinder finder = null;
    // DeviceMismatchObserver prints mismatch details instead of the ScanObserver progress lines.
    DeviceFinder.Observer myObserver =new DeviceMismatchObserver();
    try{
        finder = BACnetDiscoveryManager.getDeviceFinder(net);
        finder.registerObserver( myObserver );
        // deepScan receives the fixed address list for net, e.g. net 51361 yields one address and
        // an unlisted net yields an empty list.
        List addresses = createAddressesForNet(net);
        finder.deepScan( addresses );
    }
    catch( CJException e )
    {
        e.printStackTrace();
    }
    finally
    {
        if (finder != null)
        {
            finder.unregisterObserver(myObserver);
        }
    }
  }

  private void  scanShallow(){
    int net = 52111;
    if (args.length == 3 && !(args[2].trim().length()==0))
    {
         net = Integer.valueOf(args[2]);
    }
    DeviceFinder finder = null;
    DeviceFinder.Observer myObserver =new DeviceMismatchObserver();
    try{
        finder = BACnetDiscoveryManager.getDeviceFinder(net);
        finder.registerObserver( myObserver );
        // A broadcast is sent first, then each fixed address of the network is quick-scanned in
        // turn.
        finder.sendBroadcast(getUser());
        List addresses = createAddressesForNet( net );
        Iterator it = addresses.iterator();
        while ( it.hasNext() )
        {   DeviceAddress addr = ( DeviceAddress )it.next();
            finder.quickScan(addr, null);
        }
    }
    catch( CJException e ){
        e.printStackTrace();
    }
    finally{
        if (finder != null){
            finder.unregisterObserver(myObserver);
        }
    }
  }

  /**
   * Observer that prints each device update, expanding mismatch details, and notes when a
   * discovery phase other than NORMAL completes.
   */
  private class DeviceMismatchObserver implements  DeviceFinder.Observer{
      private String Tab = "\t";
      private String Tab2 = "\t\t";
      /**
       * Indent prefix shared across printDetail calls; setCurrentTab rewrites it before every
       * detail.
       */
      private  String currentTab = Tab;
      @Override
      public void changed(UIDeviceData bean) {
              UIDeviceData.CoreState state = bean.getCoreState();
              // MISMATCH_PARAMETERS is treated like a non-mismatch state and printed through the
              // bean's toString instead of the detail list.
              if (state.isMismatch() && state != UIDeviceData.CoreState.MISMATCH_PARAMETERS){
                      List<MismatchDetails> details = bean.getMismatchInfo();
                      printOut("Device "+bean.getNet()+":"+bean.getDevInstance()+" is in "+ state  +" state.");
                      printOut("Mismatch Details :");
                      for (MismatchDetails myDetail : details){
                          // Null entries in the mismatch list are skipped.
                          if (myDetail != null){
                                printDetail(myDetail);
                          }
                      }
              }
              else {
                      printOut(bean.toString());
                      printOut("\n");
              }

      }

      @Override
      public void phased( Phase from, Phase to, DeviceFinder finder )
      {
         if (from != Phase.NORMAL){
             printOut("Phase " + from + " complete");
         }
      }

      private void printDetail(MismatchDetails detail) {
          MismatchDetails.Type type = detail.getType();
          setCurrentTab(type);
          // currentTab is the leading indent and Tab the step for nested lines, so VIEW details
          // start two tabs deep and all others one.
          StringBuilder sb = detail.buildDetailInfo(currentTab,
              Tab, new StringBuilder());
          printOut(sb.toString());
      }
      private void setCurrentTab(MismatchDetails.Type type){
              if (type == MismatchDetails.Type.VIEW){
                  currentTab = Tab2;
              }
              else{
                currentTab = Tab;
          }
      }
  }


  /**
   * Writes to both the command's output stream and the JVM console.
   */
  private void printOut(String value) {
    stdout.println(value);
    System.out.println(value);
  }

  private void deleteTreeUnderTopNetwork(){
      CoreNode topNet;
      CoreDataSession session = null;
      try{
        // Opens a session with argument 5; deletion proceeds only when exactly one top-level
        // network exists, so zero or several networks leave the database untouched.
        session = CoreDataSession.open(5);
        List nets = CoreNetwork.findTopLevelNetworks( session );
        if (nets.isEmpty()){
            stdout.println("There is no top level network");
          }
        else{
            if (nets.size() > 1){
              stdout.println("There is more than 1 top level networks. Can't delete.");
            }
            else{
                topNet = ((CoreNode)nets.get(0));
                // Only children of category 0x1100 are deleted, not every descendant node.
                List children = topNet.getChildrenByCategory(0x1100);
                for (int i=0; i<children.size(); i++){
                    CoreNode node = ((CoreNode)children.get(i));
                    node.delete();
                    // Commits after each node, so a failure part way leaves the earlier deletions
                    // committed.
                    session.commit();
                }
                stdout.println("Deleted.");
              }
          }
        }
      catch (CoreDatabaseException e){
        System.out.println(e.getMessage());
                stderr.println("Exception executing scan delete command: " + e.getMessage());
        }
      finally{
            if (session != null) session.close();
        }
  }

  private void findDevices()
  {
    // Only RNet connections are checked; for any other connection this subcommand prints nothing.
    if (connection instanceof BACnetRnetConnection){
      try{
        RnetHost myDevice = RnetUtility.rnetHost(connection);
        // An unconfigured host is reported but processing continues, so "Found my local device" is
        // still printed afterwards.
        if (myDevice.isUnconfigured())
          {
            stdout.println("The device you are connected to is Unconfigured.");
            stdout.println("Take a hint - connect to another device");
          }
        stdout.println("Found my local device " + myDevice.toString());
        }
        catch (CommRnetUnconfiguredException ex)
        {
          stdout.println("The device you are connected to is Unconfigured.");
          stdout.println("Take a hint - connect to another device");
        }
        catch (CJException e)
         {
          e.printStackTrace();
         }

     }
  }

  private void findRouters()
  {
    stdout.println("Scan initiated with client " + device.getName() + " Instance " + device.getInstance());
    ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getClientHelper().sendWhoIsRouter(-1);
    stdout.println("Searching...");
    // Allows 2 seconds for router replies to fill the binding table before it is read.
    pause(2000);
    List networkBindings = device.getAddressBindingTable().getNetworkBindings();

    // Sorts the bindings by network number in ascending order; NetworkBindingsComparator casts
    // each element to BACnetRouterAddress.
    Collections.sort(networkBindings, new NetworkBindingsComparator());
    for (Iterator it = networkBindings.iterator(); it.hasNext();)
    {
      BACnetAddress addr = (BACnetAddress) it.next();
      stdout.println("Found network " + addr.getNetwork());
      stdout.println("Router to network " + addr.getNetwork() + " at address " + CJIO.byteArrayToString(addr.getMacAddress()));
    }

    for (Iterator it1 = networkBindings.iterator(); it1.hasNext();)
    {
      BACnetAddress addr = (BACnetAddress) it1.next();
      ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getClientHelper().sendWhoIsRouter(addr.getNetwork());
      pause(2000);
      stdout.println("Found network " + addr.getNetwork());
      stdout.println("Router to network " + addr.getNetwork() + " at address " + CJIO.byteArrayToString(addr.getMacAddress()));

    }
  }

  private void sendRequestRouterPortInfo(){
    stdout.println("Sending global broadcast REQUEST_ROUTER_PORT_INFO");
    ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getClientHelper().sendRequestRouterPortInfo(-1);
    stdout.println("Sent");
  }

  /**
   * Orders bindings by device id through subtraction, giving ascending device order.
   */
  public static class AddressBindingComparator implements Comparator
  {
    public int compare(Object a, Object b)
    {
      BACnetAddressBinding first = (BACnetAddressBinding) a;
      BACnetAddressBinding next = (BACnetAddressBinding) b;
      int instanceA = first.getDevid();
      int instanceB = next.getDevid();
      return instanceA - instanceB;
    }
  }

  public static class NetworkBindingsComparator implements Comparator
  {
    public int compare(Object a, Object b)
    {
      BACnetRouterAddress first = (BACnetRouterAddress) a;
      BACnetRouterAddress next = (BACnetRouterAddress) b;
      int instanceA = first.getNetwork();
      int instanceB = next.getNetwork();
      return instanceA - instanceB;
    }
  }

  /**
   * Polling thread that prints the finder's message and step progress every 2 seconds until isBusy
   * is false; finish blocks in join until the thread ends.
   */
  private static class ProgressReader extends Thread
  {
    private DeviceFinder finder;
    public ProgressReader(DeviceFinder finder)
    {
      this.finder = finder;
    }

    public void run()
    {
      while (true)
      {
           System.out.println(finder.getMessage());
        System.out.println("Download Progress " + finder.getCompletedSteps() + "/" + finder.getTotalSteps());
        // The check follows the print, so the final progress line is always shown before the loop
        // exits.
        if (!finder.isBusy()) break;
        try
        {
          sleep(2000);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }

    public void finish()
    {
      try
      {
        join();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }

    private List createAddressesForNet(int net){
        List addresses = new ArrayList();
        // Net -1 collects the addresses for both 52111 and 888, four in total; 51361 contributes
        // only when requested directly.
        if (net == 52111 || net == -1){
            addresses.add(new DeviceAddress(52111, 521102));
            addresses.add(new DeviceAddress(52111, 521103));
        }
        if (net == 51361){
            addresses.add(new DeviceAddress(51361, 513605));
        }
        if (net == 888 || net == -1){
            addresses.add(new DeviceAddress(888, 521106));
            addresses.add(new DeviceAddress(888, 512821));
        }
        return addresses;
    }
    private void pause(int ms)
    {
      // checkAbort is polled before sleeping and before each slice, so an abort takes effect
      // within about 500 ms.
      checkAbort();

      if (ms <= 500)
      {
        try
        {
          Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
      }

      else
      {
        // sleep in 500ms slices so an abort request is noticed
        for (int i = 0; i < ms / 500; i++)
        {
          checkAbort();
          try
          {
            Thread.sleep(500);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }
    /**
     * Requires connection to be set; it casts the request processor to
     * BACnetClientRequestProcessor to reach the protocol's device.
     */
    private BACnetDevice getDevice(){
        return
                ((BACnetClientRequestProcessor)
                    connection.getClientService().getRequestProcessor()
                ).getProtocol().getDevice();
      }
}
