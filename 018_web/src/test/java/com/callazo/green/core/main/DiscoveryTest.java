package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.bacnet.discovery.BACnetDiscoveryManager;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.commonheader.Mismatch;
import com.callazo.green.web.commonheader.MismatchDetailsAction;
import com.callazo.green.web.commonheader.ParameterDetails;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DeviceDiscoveryCacheManager;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.discovery.bacnet.ProcessMessageBean;
import com.callazo.green.web.discovery.bacnet.UIState;
import com.callazo.green.web.discovery.bacnet.WebBacnetDiscovery;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;
import com.callazo.stubs.ccngateway.CcnGatewayStandIn;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BACnet discovery and the test pages on a started server, logged in as the
 * administrator, with the device stand-in on loopback: a router (device 4100) on the server's
 * BACnet/IP network, in front of network 2 with device 4200 at MAC 5 and device 4300 at MAC 6 (whose
 * analog value 1 differs from a parameter of its equipment in the database, analog value 2 not) and
 * device 4400 at MAC 7, which the database lacks, and of network 3 with no device; a CCN gateway
 * stand-in with two devices on the server's CCN/IP connection.
 */
class DiscoveryTest {
    private static Http http;
    private static String wbs;
    private static BACnetDeviceStandIn router;
    private static String routerAt;
    private static File nodeTypes;
    private static CcnGatewayStandIn gateway;
    private static File ccnDevices;
    private static String adminPassword;
    private static int port;
    /** The session at the site of the registrants' pages, and its client. */
    private static String siteWbs;
    private static Http site;

    @BeforeAll
    static void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int bacnetPort;
        try (DatagramSocket free = new DatagramSocket(0, loopback)) {
            bacnetPort = free.getLocalPort();
        }
        router = new BACnetDeviceStandIn(4100, "Router 4100", 24, new InetSocketAddress(loopback, bacnetPort));
        router.addRoutedDevice(2, 5, new BACnetDeviceStandIn(4200, "Device 4200", 24, new InetSocketAddress(loopback, 0)));
        BACnetDeviceStandIn differing = new BACnetDeviceStandIn(4300, "Device 4300", 24, new InetSocketAddress(loopback, 0));
        differing.addObject(BACnetDeviceStandIn.objid(2, 1), "Setpoint");
        differing.setProperty(BACnetDeviceStandIn.objid(2, 1), 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 72f)));
        differing.addObject(BACnetDeviceStandIn.objid(2, 2), "Flow");
        differing.setProperty(BACnetDeviceStandIn.objid(2, 2), 85, BACnetDeviceStandIn.encoded(b -> b.encodeReal(-1, 50f)));
        router.addRoutedDevice(2, 6, differing);
        router.addRoutedDevice(2, 7, new BACnetDeviceStandIn(4400, "Device 4400", 24, new InetSocketAddress(loopback, 0)));
        router.addRoutedNetwork(3);
        router.start();
        routerAt = "127.0.0.1:" + router.getPort();
        // the CCN gateway (element 145) with two devices on bus 0, reached by the server's CCN/IP connection
        ccnDevices = Files.createTempFile("ccn-devices", ".txt").toFile();
        Files.writeString(ccnDevices.toPath(), "gateway 145\ndevice 0 5\ntable 0x01 1 DEVICE\npoint DEVNAME|Device name|AHU-1||no||\n"
                + "device 0 7\ntable 0x01 1 DEVICE\npoint DEVNAME|Device name|CHILLER-1||no||\n");
        gateway = new CcnGatewayStandIn(0, ccnDevices);
        gateway.start();
        System.setProperty("ccn.ip.gateway", "127.0.0.1:" + gateway.getPort());
        // the server's connection on another loopback address at the same port: its broadcasts reach the router
        System.setProperty("bacnet.ip.address", "127.0.0.2");
        System.setProperty("bacnet.ip.port", String.valueOf(bacnetPort));
        System.setProperty("bacnet.ip.broadcast", "127.0.0.1");
        System.setProperty("bacnet.discover.timeout", "1");
        port = Http.freePort();
        // the installation's node types of sites, networks and devices
        nodeTypes = new File(CJProductDirectories.getResourcesDir(), "nodetypes.properties");
        nodeTypes.getParentFile().mkdirs();
        Files.writeString(nodeTypes.toPath(), "category.network_child=0x20\ncategory.device=0x1000\ncategory.network=0x8000\n"
                + "category.equipment=0x2000\ncategory.device_equipment=0x200000\ntype.105=site\ntype.202=bacnet_ip_network,network\n"
                + "type.204=bacnet_device,device,network_child\ntype.300=equipment,equipment,device_equipment\n");
        String printedPassword = LoginPathTest.startOnNewData(port);
        http = new Http(port);
        http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        adminPassword = printedPassword;
        wbs = http.login("administrator", adminPassword);
        // the network tree: the router on network 1, the tree's root as the start makes it, and network 2
        // behind it with their devices of the database (4999 does not answer), and under a site network 3,
        // where no device answers
        network("/trees/network/net2", 2);
        device("/trees/network/router", 4100);
        device("/trees/network/net2/dev4200", 4200);
        device("/trees/network/net2/dev4999", 4999);
        // the equipment of device 4300 with its parameters, the device's analog values 1 and 2
        device("/trees/network/net2/dev4300", 4300);
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu", "AHU");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu/~nodetype", "300");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/~equipment", "/trees/network/net2/dev4300/ahu");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu/setpoint", "70");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu/setpoint/~objectid", "AV:1");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu/flow", "50");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu/flow/~objectid", "AV:2");
        CoreDatabaseServer.putNode("/trees/network/site", "Site");
        CoreDatabaseServer.putNode("/trees/network/site/~nodetype", "105");
        network("/trees/network/site/net3", 3);
        // the CCN group, on the server's CCN/IP connection
        CoreDatabaseServer.putNode("/trees/network/ccn", "CCN");
        CoreDatabaseServer.putNode("/trees/network/ccn/~nodetype", "599");
        CoreDatabaseServer.putNode("/trees/network/ccn/~connection", "ccn_ip");
    }

    @AfterAll
    static void stop() {
        try {
            CoreApp.stop();
        } finally {
            router.stop();
            gateway.stop();
            ccnDevices.delete();
            nodeTypes.delete();
            BACnetDiscoveryManager.cleanUpActiveFindersMap();
            for (String p : new String[]{"bacnet.ip.address", "bacnet.ip.port", "bacnet.ip.broadcast", "bacnet.discover.timeout", "ccn.ip.gateway"})
                System.clearProperty(p);
        }
    }

    @Test
    void theMstpTestPageShowsTheModuleStatusOfTheDeviceBehindTheRouter() throws Exception {
        String answer = http.get("/_common/servlet/lvl5/mstptest?server=" + routerAt + "&rotaryAddress=5&mstpNetworkNumber=2").body();
        assertTrue(answer.contains("Module Status for MS/TP device 5 on network 2 (device 8:4200)"), answer);
        assertTrue(answer.contains("Name: Device 4200"), answer);
        // an address the MS/TP network cannot have
        assertTrue(http.get("/_common/servlet/lvl5/mstptest?server=" + routerAt + "&rotaryAddress=99&mstpNetworkNumber=2").body()
                .contains("MSTP controller address 99 is invalid"));
    }

    @Test
    void theCcnTestPageShowsTheGatewaysStatusAndTheCcnPartIsNotLicensed() throws Exception {
        String answer = http.get("/_common/servlet/lvl5/ccntest?server=" + routerAt + "&gateway=" + routerAt + "&bus=0&element=1").body();
        assertTrue(answer.contains("(device 8:4100)"), answer);
        assertTrue(answer.toLowerCase().contains("not licensed"), answer);
        assertTrue(http.get("/_common/servlet/lvl5/ccntest?server=" + routerAt + "&gateway=" + routerAt + "&bus=0&element=241").body()
                .contains("0,241 Ccn address is invalid"));
    }

    /** A discovery at the location, as the discovery page starts it for the session; ends when its search is over. */
    private static WebBacnetDiscovery discover(WebBrowserSession session, CoreNode location) throws Exception {
        WebBacnetDiscovery discovery = new WebBacnetDiscovery(session, location, new WebBacnetDiscovery.NoOpListener());
        discovery.locateDevices();
        for (int i = 0; i < 100 && discovery.isBusy(); i++)
            Thread.sleep(100);
        return discovery;
    }

    /** The devices of the discovery's list at the top and under a network entry: path to state. */
    private static java.util.Map<String, Object> deviceStates(WebBacnetDiscovery discovery) {
        java.util.Map<String, Object> states = new java.util.TreeMap<String, Object>();
        List<Object> entries = new ArrayList<Object>(discovery.getDataAccess().getChildren(null));
        for (Object network : discovery.getDataAccess().getChildren(null))
            entries.addAll(discovery.getDataAccess().getChildren((DataEntry) network));
        for (Object device : entries)
            states.put(((DataEntry) device).getPath(), ((DataEntry) device).getAttribute(DiscoveryDataAttribute.State.attr()));
        return states;
    }

    @Test
    void aDiscoveryFindsTheRouterAndTheDeviceBehindItAndTheListShowsTheirStates() throws Exception {
        WebBrowserSession session = (WebBrowserSession) UserSession.findSessionUnchecked(wbs);
        CoreNode root = CoreDataSession.open(session).getRoot();
        BACnetDiscoveryManager.cleanUpActiveFindersMap();
        WebBacnetDiscovery discovery = discover(session, root.evalToNode("/trees/network/site"));
        try {
            // from the site it searches the server's network 1 (the tree's root), network 2 and its own network 3
            assertTrue(BACnetDiscoveryManager.getFinders().stream().anyMatch(f -> f.getNet() == 1));
            DeviceDiscoveryCacheManager cache = session.getDiscoveryCacheManager();
            UIDeviceData router = cache.getCachedData((CoreHWDevice) root.evalToNode("/trees/network/router"));
            assertNotNull(router);
            assertEquals(1, router.getNet());
            UIDeviceData behind = cache.getCachedData((CoreHWDevice) root.evalToNode("/trees/network/net2/dev4200"));
            assertNotNull(behind);
            assertEquals(2, behind.getNet());
            // the device of the database that did not answer (only a status check of a page before may have found it silent)
            UIDeviceData silent = cache.getCachedData((CoreHWDevice) root.evalToNode("/trees/network/net2/dev4999"));
            assertTrue(silent == null || silent.getCoreState() == UIDeviceData.CoreState.NO_COMM);

            // found devices of the database: their memory has not been compared yet
            Map<String, Object> states = deviceStates(discovery);
            assertEquals(UIState.UNKNOWN, states.get("/trees/network/router"));
            assertEquals(UIState.UNKNOWN, states.get("/trees/network/net2/dev4200"));
            // the device the database lacks gets a node on its network, and needs importing
            assertEquals(UIState.NEEDS_IMPORT, states.get("/trees/network/net2/device4400"), states.toString());

            // the status check of the list's devices: the silent one is not communicating
            List<DataEntry> devices = new ArrayList<DataEntry>();
            for (Object network : discovery.getDataAccess().getChildren(null))
                for (Object device : discovery.getDataAccess().getChildren((DataEntry) network))
                    devices.add((DataEntry) device);
            discovery.checkDeepStatus(devices);
            for (int i = 0; i < 100 && UIState.NO_COMM != deviceStates(discovery).get("/trees/network/net2/dev4999"); i++)
                Thread.sleep(100);
            states = deviceStates(discovery);
            assertEquals(UIState.NO_COMM, states.get("/trees/network/net2/dev4999"), states.toString());
            assertEquals(UIState.UNKNOWN, states.get("/trees/network/net2/dev4200"), states.toString());
        } finally {
            discovery.close();
        }
    }

    @Test
    void aDeviceWhoseUploadFailsShowsTheFailureInItsRowAndInTheCommonHeader() throws Exception {
        // device 4500 behind the router, whose equipment's parameter names a property its analog value 1 lacks
        BACnetDeviceStandIn failing = new BACnetDeviceStandIn(4500, "Device 4500", 24, new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        failing.addObject(BACnetDeviceStandIn.objid(2, 1), "Setpoint");
        router.addRoutedDevice(2, 8, failing);
        device("/trees/network/net2/dev4500", 4500);
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/ahu", "AHU");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/ahu/~nodetype", "300");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/~equipment", "/trees/network/net2/dev4500/ahu");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/ahu/setpoint", "70");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/ahu/setpoint/~objectid", "AV:1");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/ahu/setpoint/~propid", "9999");
        // the discovery page of a session of its own at the tree's root, its upload of the device (taken
        // once the status check of the list is over)
        Http own = new Http(port);
        String ownWbs = own.login("administrator", adminPassword);
        assertEquals(200, own.get("/~abspath/trees/network?page=/_common/lvl5/discovery/bacnetdiscovery.jsp&wbs=" + ownWbs + "&lcount=1").statusCode());
        String changes = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        String upload = "<command>importDevice<rowId>" + CoreDatabaseServer.getDbid("/trees/network/net2/dev4500") + "</rowId></command>";
        for (int i = 0; i < 100 && !"ERROR".equals(tableValue(changes, "dev4500", "State")); i++) {
            Thread.sleep(100);
            changes = query(own, ownWbs, "bacnetdiscovery", i % 10 == 0 ? upload : "changedData");
        }
        assertEquals("ERROR", tableValue(changes, "dev4500", "State"), changes);
        String details = tableValue(changes, "dev4500", "StateDetails");
        assertTrue(details != null && details.startsWith("The upload of device ") && details.contains(" failed: BACnet error"), changes);
        // the common header of the equipment's page keeps the failure after its status check of the device,
        // and its error details button shows it
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/ahu/action-set", "");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4500/ahu/action-set/~definition", "/defs/actionsets/location");
        assertEquals(200, own.get("/~abspath/trees/network/net2/dev4500/ahu?page=/_common/lvl5/equipment.jsp&wbs=" + ownWbs + "&lcount=1").statusCode());
        String update = "";
        for (int i = 0; i < 20 && !update.contains("processHeaderChanges([])"); i++) {
            Thread.sleep(100);
            update = primitiveUpdate(own, ownWbs);
        }
        String popup = own.get("/_common/servlet/lvl5/menucommand?cmd=processCommonHeaderButton&button=ch_Details_Error&wbs=" + ownWbs).body();
        assertTrue(popup.contains("top.popupHTML(") && popup.contains(" failed: BACnet error"), update + popup);
    }

    @Test
    void aDiscoveryOnANetworkWithNoDevicesEndsWithItsMessage() throws Exception {
        WebBrowserSession session = (WebBrowserSession) UserSession.findSessionUnchecked(wbs);
        // without the message of a discovery at the site before, which searched network 3 too
        session.getDiscoveryCacheManager().clearProcessMessages(java.util.Collections.singleton(3), -1);
        WebBacnetDiscovery discovery = discover(session, CoreDataSession.open(session).getRoot().evalToNode("/trees/network/site/net3"));
        try {
            List<ProcessMessageBean> messages = discovery.getMessages();
            for (int i = 0; i < 50 && messages.isEmpty(); i++) {
                Thread.sleep(100);
                messages = discovery.getMessages();
            }
            assertEquals(1, messages.size(), session.getDiscoveryCacheManager().getProcessMessages().toString());
            assertEquals(3, messages.get(0).getNetworkNumber());
            assertEquals("No devices were found on network 3.", messages.get(0).getMessage());
        } finally {
            discovery.close();
        }
    }

    @Test
    void theDiscoveryPageRunsShellCommandsAtTheSessionsLocationAndStreamsTheirLines() throws Exception {
        // a page of the location binds the session to it
        assertEquals(200, http.get("/_common/lvl5/util/uploadfile.jsp?wbs=" + wbs + "&filetype=calibration").statusCode());
        String whois = http.get("/_common/servlet/lvl5/discovery?wbs=" + wbs + "&command=bacnet%20whois").body();
        assertTrue(whois.contains("<SCRIPT>parent.main.appendPopupText(\"Connection failed."), whois);
        assertTrue(whois.contains("No connection point at or above /"), whois);
        // discovering sites needs a connected connection (the server's BACnet/IP one), then shows the discovered tree
        String sites = http.get("/_common/servlet/lvl5/discovery?wbs=" + wbs + "&command=discover%20sites%20here").body();
        assertTrue(sites.contains("jumpToTreeLocation('/trees/network/discovered')"), sites);
    }

    /** Sends one query (a command, or the query's parameters) to the registrant of the page's realm of its name; the reply bundle. */
    private static String query(Http http, String wbs, String registrant, String command) throws Exception {
        String bundle = "<MESSAGES realmId=\"" + registrant + "\"><MESSAGE messageTypeId=\"" + registrant + "\" consumerId=\"devices\" messageId=\"1\">"
                + "<BODY><QUERY>" + (command.startsWith("<") ? command : "<command>" + command + "</command>") + "</QUERY></BODY></MESSAGE></MESSAGES>";
        return http.client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(http.base + "/_common/servlet/msg?wbs=" + wbs))
                .header("User-Agent", Http.BROWSER).header("Content-Type", "text/xml")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(bundle)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The value the table gives the column of the device's row. */
    private static String tableValue(String table, String device, String column) {
        Matcher m = Pattern.compile("<VALUE id=\"DeviceName\">" + device + "</VALUE>.*?<VALUE id=\"" + column + "\">([^<]*)<").matcher(table);
        return m.find() ? m.group(1) : null;
    }

    private static synchronized Http siteClient() {
        if (site == null)
            site = new Http(port);
        return site;
    }

    /**
     * Opens the page (below the webroot) at the site, in a session of the administrator's own, logged in
     * once; its id.
     */
    private static synchronized String pageAtTheSite(Http own, String page) throws Exception {
        if (siteWbs == null) {
            siteWbs = own.login("administrator", adminPassword);
        }
        // the site's action set, as the installation gives the geographic tree's
        CoreDatabaseServer.putNode("/trees/network/site/action-set", "");
        CoreDatabaseServer.putNode("/trees/network/site/action-set/~definition", "/defs/actionsets/location");
        assertEquals(200, own.get("/~abspath/trees/network/site?page=" + page + "&wbs=" + siteWbs + "&lcount=1").statusCode());
        return siteWbs;
    }

    @Test
    void aDiscoveryThroughTheMessageServletListsTheDevicesWithTheirStates() throws Exception {
        // a session of its own (whose discovery states only its own checks give) at the tree's root, the
        // server's network 1 with the router, network 2 and the site below it, with a device on its network 3
        // that does not answer
        Http own = new Http(port);
        String ownWbs = own.login("administrator", adminPassword);
        device("/trees/network/site/net3/dev4998", 4998);
        assertEquals(200, own.get("/~abspath/trees/network?page=/_common/lvl5/discovery/bacnetdiscovery.jsp&wbs=" + ownWbs + "&lcount=1").statusCode());
        String located = query(own, ownWbs, "bacnetdiscovery", "locateDevices");
        assertTrue(!located.contains("ERROR_MESSAGE"), located);
        // the list with the quick status check of its devices: the two that answered the search,
        // and the silent ones of the database, not communicating
        String table = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        for (int i = 0; i < 100 && !("NO_COMM".equals(tableValue(table, "dev4999", "State")) && "NO_COMM".equals(tableValue(table, "dev4998", "State"))); i++) {
            Thread.sleep(100);
            table = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        }
        assertEquals("NO_COMM", tableValue(table, "dev4999", "State"), table);
        assertEquals("NO_COMM", tableValue(table, "dev4998", "State"), table);
        assertEquals("UNKNOWN", tableValue(table, "router", "State"), table);
        assertEquals("UNKNOWN", tableValue(table, "dev4200", "State"), table);
        // at the addresses they answered the search from: the router's on the server's network, 4200's MAC behind it
        assertEquals(routerAt, tableValue(table, "router", "Address"), table);
        assertEquals("5", tableValue(table, "dev4200", "Address"), table);
        assertTrue(table.contains("<TABLE id=\"progress\"") && table.contains("<HDS id=\"tasks\""), table);
        // a download queued for the device of the site is a row of the task table
        own.get("/_common/servlet/lvl5/menucommand?wbs=" + ownWbs + "&cmd=download&what=m&id=" + CoreDatabaseServer.getDbid("/trees/network/site/net3/dev4998"));
        table = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        assertTrue(table.substring(table.indexOf("<HDS id=\"tasks\"")).contains("dev4998&lt;/span&gt;"), table);
        // it fails (in about 3 s) before the next test talks to the devices
        for (int i = 0; i < 100 && DownloadQueueManager.getInstance().activeOrPendingDownloadCount() > 0; i++)
            Thread.sleep(100);
        // the failed task stays, its group counting it as failed, until the failures are cleared
        table = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        assertTrue(table.substring(table.indexOf("<HDS id=\"tasks\"")).contains("&gt; 1 failed"), table);
        DownloadQueueManager.getInstance().clearFailures();
        table = query(own, ownWbs, "bacnetdiscovery", "changedData");
        assertTrue(table.contains("action=\"deleted\"") && !query(own, ownWbs, "bacnetdiscovery", "initializeData").contains(" failed"), table);
    }

    @Test
    void aDownloadToADeviceBelowNoSiteIsInTheTaskTableOfItsNetwork() throws Exception {
        // the page at the tree's root, a download queued for device 4999 on network 2, below no site
        Http own = new Http(port);
        String ownWbs = own.login("administrator", adminPassword);
        assertEquals(200, own.get("/~abspath/trees/network?page=/_common/lvl5/discovery/bacnetdiscovery.jsp&wbs=" + ownWbs + "&lcount=1").statusCode());
        own.get("/_common/servlet/lvl5/menucommand?wbs=" + ownWbs + "&cmd=download&what=m&id=" + CoreDatabaseServer.getDbid("/trees/network/net2/dev4999"));
        String table = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        assertTrue(table.contains("<HDS id=\"tasks\"") && table.substring(table.indexOf("<HDS id=\"tasks\"")).contains("net2&lt;/span&gt;"), table);
        for (int i = 0; i < 100 && DownloadQueueManager.getInstance().activeOrPendingDownloadCount() > 0; i++)
            Thread.sleep(100);
        DownloadQueueManager.getInstance().clearFailures();
    }

    @Test
    void theDeviceSettingsListShowsTheDevicesIdsAndNoProgress() throws Exception {
        Http own = siteClient();
        String ownWbs = pageAtTheSite(own, "/_common/lvl5/discovery/bacnetdevicesettings.jsp");
        // a site's table lists its own devices: the router and network 2 are below the tree's root
        assertEquals(200, own.get("/~abspath/trees/network?page=/_common/lvl5/discovery/bacnetdevicesettings.jsp&wbs=" + ownWbs + "&lcount=2").statusCode());
        String table = query(own, ownWbs, "bacnetdevicesettings", "initializeData");
        assertEquals("4200", tableValue(table, "dev4200", "DeviceId"), table);
        assertTrue(!table.contains("<TABLE id=\"progress\""), table);
    }

    @Test
    void aDeviceWhoseParametersDifferShowsInTheCommonHeadersMismatchList() throws Exception {
        // the equipment's page with the common header and the realm of its updates
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu/action-set", "");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/ahu/action-set/~definition", "/defs/actionsets/location");
        assertEquals(200, http.get("/~abspath/trees/network/net2/dev4300/ahu?page=/_common/lvl5/equipment.jsp&wbs=" + wbs + "&lcount=1").statusCode());
        CommonHeaderManager header = (CommonHeaderManager) UserSession.findSessionUnchecked(wbs).get("COMMON_HEADER_MANAGER");
        assertTrue(header.isCollectorValid());
        // the page's updates bring the header's status of the equipment, once the device is checked
        String update = "";
        for (int i = 0; i < 100 && !update.contains("ch_Details_Parm"); i++) {
            Thread.sleep(100);
            update = primitiveUpdate(http, wbs);
        }
        assertTrue(update.contains("window.processHeaderChanges([{\"message\": \""), update);
        assertTrue(update.contains("\"ch_Import_Parm\"") && update.contains("\"ch_Export_Parm\""), update);
        // its details button (the menu command the header's buttons send): the list of the parameters
        // that differ, in the database and in the device
        String details = http.get("/_common/servlet/lvl5/menucommand?cmd=processCommonHeaderButton&button=ch_Details_Parm&wbs=" + wbs).body();
        assertTrue(details.contains("top.popupHTML("), details);
        assertTrue(details.replace("\\x3C", "<").contains("<tr><td>setpoint</td><td>70</td><td>72.0</td></tr>"), details);
        // the parameter whose value the device has too (50 and 50.0) is not in the list
        assertTrue(!details.contains("flow"), details);
        // the popup's style sheet is there
        assertEquals(200, http.get("/_common/lvl5/includes/properties_controlstyles_css.jsp").statusCode());
    }

    @Test
    void theMismatchPopupsShowANameWithAnAmpersandAsText() throws Exception {
        // an item named with an ampersand below device 4300
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/fans", "");
        CoreDatabaseServer.putNode("/trees/network/net2/dev4300/fans/~displayname", "Pumps & Fans");
        try {
            UserSession session = UserSession.findSessionUnchecked(wbs);
            CoreNode fans = CoreDataSession.open(session).getRoot().evalToNode("/trees/network/net2/dev4300/fans");
            String parameters = new ParameterDetails(session, fans, new ArrayList<Mismatch>()).createMessageHtml();
            assertTrue(parameters.contains(" / Pumps &amp; Fans:") && !parameters.contains("Pumps & Fans"), parameters);
            String mismatches = new MismatchDetailsAction(session, fans, new DeviceAddress(2, 4300), new ArrayList<Mismatch>()).createMessageHtml();
            assertTrue(mismatches.contains(" / Pumps &amp; Fans</div>") && !mismatches.contains("Pumps & Fans"), mismatches);
        } finally {
            CoreDatabaseServer.removeNode("/trees/network/net2/dev4300/fans");
        }
    }

    @Test
    void theNetworkTreesRootHasNetworksThoughItsFirstChildIsNone() throws Exception {
        // the root's first child (by path) is the CCN group, network 2 comes after it
        BacnetDiscoveryDataAccessLayer layer = new BacnetDiscoveryDataAccessLayer(CoreDataSession.open(UserSession.findSessionUnchecked(wbs)));
        assertTrue(layer.hasFilteredChildren(null, BacnetDiscoveryDataAccessLayer.NETWORKS));
    }

    @Test
    void aCcnDiscoveryOfTheGatewaysDevicesIsRefusedWithoutTheCcnLicence() throws Exception {
        Http own = siteClient();
        // a page with the registrant in its realm of its name
        File page = new File(CJProductDirectories.getWebrootDir(), "_common/lvl5/autodiscovery_test.jsp");
        Files.writeString(page.toPath(), "<%@ taglib uri=\"/WEB-INF/green.tld\" prefix=\"g\" %><%@ include file=\"/_common/lvl5/includes/binders.jsp\" %>\n"
                + "<g:messagerealm realmid=\"autodiscovery\"><g:messageregistrant registrantid=\"autodiscovery\"/></g:messagerealm>\n");
        String ownWbs;
        try {
            ownWbs = pageAtTheSite(own, "/_common/lvl5/" + page.getName());
        } finally {
            page.delete();
        }
        // the devices the database has at CCN addresses (none yet), then the status: the gateway is reached
        assertTrue(query(own, ownWbs, "autodiscovery", "findAll").contains("<HDS id=\"devices\""));
        String status = query(own, ownWbs, "autodiscovery", "reqStat");
        assertTrue(status.contains("<HDS id=\"status\"") && !status.contains("Bad_Comm_State"), status);
        // a scan of bus 0, elements 5 to 7: three addresses
        long site = CoreDataSession.open(UserSession.findSessionUnchecked(ownWbs)).getRoot().evalToNode("/trees/network/site").getDbid();
        String scan = query(own, ownWbs, "autodiscovery", "<command>scanRange<startbus>0</startbus><endbus>0</endbus><startdevice>5</startdevice>"
                + "<enddevice>7</enddevice></command><geoDbid>" + site + "</geoDbid><discoverTables>false</discoverTables>");
        assertTrue(scan.contains("<VALUE id=\"DevicesToDiscover\" changed=\"true\">3</VALUE>"), scan);
        // the discovery ends refused, the refusal in its log
        String log = "";
        for (int i = 0; i < 50 && !log.contains("licensed"); i++) {
            Thread.sleep(100);
            log = query(own, ownWbs, "autodiscovery", "getLog");
        }
        assertTrue(log.contains("The CCN discovery ended abnormally: The CCN protocol is not licensed"), log);
        assertTrue(log.contains("<VALUE id=\"TerminationStatus\" changed=\"true\">The discovery ended abnormally after finding 0 devices.</VALUE>"), log);
    }

    private static void network(String path, int number) {
        CoreDatabaseServer.putNode(path, "Network " + number);
        CoreDatabaseServer.putNode(path + "/~nodetype", "202");
        CoreDatabaseServer.putNode(path + "/~networknumber", String.valueOf(number));
    }

    private static void device(String path, int instance) {
        CoreDatabaseServer.putNode(path, "Device " + instance);
        CoreDatabaseServer.putNode(path + "/~nodetype", "204");
        CoreDatabaseServer.putNode(path + "/~deviceid", "8:" + instance);
    }

    /** The page's poll of its live values, as an equipment page sends it: its answer brings the common header's changes. */
    private static String primitiveUpdate(Http http, String wbs) throws Exception {
        String bundle = "<MESSAGES realmId=\"equipment\"><MESSAGE messageTypeId=\"primitive\" consumerId=\"prims\" messageId=\"1\"><BODY>"
                + "<PRIMITIVE_UPDATE getFieldValues=\"true\"/></BODY></MESSAGE></MESSAGES>";
        return http.client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(http.base + "/_common/servlet/msg?wbs=" + wbs))
                .header("User-Agent", Http.BROWSER).header("Content-Type", "text/xml")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(bundle)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
