package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.bacnet.discovery.BACnetDiscoveryManager;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.DeviceDiscoveryCacheManager;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.discovery.bacnet.ProcessMessageBean;
import com.callazo.green.web.discovery.bacnet.UIState;
import com.callazo.green.web.discovery.bacnet.WebBacnetDiscovery;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;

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
 * BACnet discovery and the test pages (group G06) on a started server, logged in as the
 * administrator, with the device stand-in on loopback: a router (device 4100) on the server's
 * BACnet/IP network, in front of network 2 with device 4200 at MAC 5 and of network 3 with no device.
 */
class DiscoveryTest {
    private static Http http;
    private static String wbs;
    private static BACnetDeviceStandIn router;
    private static String routerAt;
    private static File nodeTypes;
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
        router.addRoutedNetwork(3);
        router.start();
        routerAt = "127.0.0.1:" + router.getPort();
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
                + "type.105=site\ntype.202=bacnet_ip_network,network\ntype.204=bacnet_device,device,network_child\n");
        String printedPassword = LoginPathTest.startOnNewData(port);
        http = new Http(port);
        http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        http.get("/~index");
        adminPassword = printedPassword;
        HttpResponse<String> login = http.post("/?language=en", "name", "administrator", "pass", LoginPathTest.encoded(adminPassword), "touchscr", "false");
        Matcher w = Pattern.compile("wbs=(\\d+)").matcher(login.headers().firstValue("Location").orElseThrow());
        assertTrue(w.find(), login.body());
        wbs = w.group(1);
        // the network tree: the router's network 1 and network 2 behind it with their devices of the
        // database (4999 does not answer), and under a site network 3, where no device answers
        network("/trees/network/net1", 1);
        network("/trees/network/net2", 2);
        device("/trees/network/net1/router", 4100);
        device("/trees/network/net2/dev4200", 4200);
        device("/trees/network/net2/dev4999", 4999);
        CoreDatabaseServer.putNode("/trees/network/site", "Site");
        CoreDatabaseServer.putNode("/trees/network/site/~nodetype", "105");
        network("/trees/network/site/net3", 3);
    }

    @AfterAll
    static void stop() {
        try {
            CoreApp.stop();
        } finally {
            router.stop();
            nodeTypes.delete();
            BACnetDiscoveryManager.cleanUpActiveFindersMap();
            for (String p : new String[]{"bacnet.ip.address", "bacnet.ip.port", "bacnet.ip.broadcast", "bacnet.discover.timeout"})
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

    /** The devices of the discovery's list under a network entry: path to state. */
    private static java.util.Map<String, Object> deviceStates(WebBacnetDiscovery discovery) {
        java.util.Map<String, Object> states = new java.util.TreeMap<String, Object>();
        for (Object network : discovery.getDataAccess().getChildren(null))
            for (Object device : discovery.getDataAccess().getChildren((DataEntry) network))
                states.put(((DataEntry) device).getPath(), ((DataEntry) device).getAttribute(DiscoveryDataAttribute.State.attr()));
        return states;
    }

    @Test
    void aDiscoveryFindsTheRouterAndTheDeviceBehindItAndTheListShowsTheirStates() throws Exception {
        WebBrowserSession session = (WebBrowserSession) UserSession.findSessionUnchecked(wbs);
        CoreNode root = CoreDataSession.open(session).getRoot();
        WebBacnetDiscovery discovery = discover(session, root.evalToNode("/trees/network/site"));
        try {
            DeviceDiscoveryCacheManager cache = session.getDiscoveryCacheManager();
            UIDeviceData router = cache.getCachedData((CoreHWDevice) root.evalToNode("/trees/network/net1/router"));
            assertNotNull(router);
            assertEquals(1, router.getNet());
            UIDeviceData behind = cache.getCachedData((CoreHWDevice) root.evalToNode("/trees/network/net2/dev4200"));
            assertNotNull(behind);
            assertEquals(2, behind.getNet());
            // the device of the database that did not answer
            assertNull(cache.getCachedData((CoreHWDevice) root.evalToNode("/trees/network/net2/dev4999")));

            // found devices of the database: their memory has not been compared yet
            Map<String, Object> states = deviceStates(discovery);
            assertEquals(UIState.UNKNOWN, states.get("/trees/network/net1/router"));
            assertEquals(UIState.UNKNOWN, states.get("/trees/network/net2/dev4200"));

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
    void aDiscoveryOnANetworkWithNoDevicesEndsWithItsMessage() throws Exception {
        WebBrowserSession session = (WebBrowserSession) UserSession.findSessionUnchecked(wbs);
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

    /** Sends one query to the registrant of the page's realm of its name; the reply bundle. */
    private static String query(Http http, String wbs, String registrant, String command) throws Exception {
        String bundle = "<MESSAGES realmId=\"" + registrant + "\"><MESSAGE messageTypeId=\"" + registrant + "\" consumerId=\"devices\" messageId=\"1\">"
                + "<BODY><QUERY><command>" + command + "</command></QUERY></BODY></MESSAGE></MESSAGES>";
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
     * Opens a page at the site with the registrant in its realm of the registrant's name (the page binds
     * the data of the session's location, as the pages of the main frame do), in a session of the
     * administrator's own, logged in once; its id.
     */
    private static synchronized String pageAtTheSite(Http own, String registrant) throws Exception {
        if (siteWbs == null) {
            own.get("/~index");
            HttpResponse<String> login = own.post("/?language=en", "name", "administrator", "pass", LoginPathTest.encoded(adminPassword), "touchscr", "false");
            Matcher w = Pattern.compile("wbs=(\\d+)").matcher(login.headers().firstValue("Location").orElse(""));
            assertTrue(w.find(), login.body());
            siteWbs = w.group(1);
        }
        String ownWbs = siteWbs;
        File page = new File(CJProductDirectories.getBaseDir(), "webroot/_common/lvl5/g06_" + registrant + "_test.jsp");
        Files.writeString(page.toPath(), "<%@ page import=\"com.callazo.green.web.servlets.lvl5.WebBrowserSession\" %>"
                + "<%@ taglib uri=\"/WEB-INF/green.tld\" prefix=\"g\" %>\n"
                + "<% ((WebBrowserSession) WebBrowserSession.findCurrentSession(request)).updateBinders(); %>\n"
                + "<g:messagerealm realmid=\"" + registrant + "\"><g:messageregistrant registrantid=\"" + registrant + "\"/></g:messagerealm>\n");
        try {
            // the site's action set, as the installation gives the geographic tree's
            CoreDatabaseServer.putNode("/trees/network/site/action-set", "");
            CoreDatabaseServer.putNode("/trees/network/site/action-set/~definition", "/defs/actionsets/location");
            assertEquals(200, own.get("/~abspath/trees/network/site?page=/_common/lvl5/" + page.getName() + "&wbs=" + ownWbs + "&lcount=1").statusCode());
        } finally {
            page.delete();
        }
        return ownWbs;
    }

    @Test
    void aDiscoveryThroughTheMessageServletListsTheDevicesWithTheirStates() throws Exception {
        Http own = siteClient();
        String ownWbs = pageAtTheSite(own, "bacnetdiscovery");
        String located = query(own, ownWbs, "bacnetdiscovery", "locateDevices");
        assertTrue(!located.contains("ERROR_MESSAGE"), located);
        // the list with the quick status check of its devices: the two that answered the search,
        // and the silent one of the database, not communicating
        String table = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        for (int i = 0; i < 100 && !"NO_COMM".equals(tableValue(table, "dev4999", "State")); i++) {
            Thread.sleep(100);
            table = query(own, ownWbs, "bacnetdiscovery", "initializeData");
        }
        assertEquals("NO_COMM", tableValue(table, "dev4999", "State"), table);
        assertEquals("UNKNOWN", tableValue(table, "router", "State"), table);
        assertEquals("UNKNOWN", tableValue(table, "dev4200", "State"), table);
        assertTrue(table.contains("<TABLE id=\"progress\""), table);
    }

    @Test
    void theDeviceSettingsListShowsTheDevicesIdsAndNoProgress() throws Exception {
        Http own = siteClient();
        String ownWbs = pageAtTheSite(own, "bacnetdevicesettings");
        String table = query(own, ownWbs, "bacnetdevicesettings", "initializeData");
        assertEquals("4200", tableValue(table, "dev4200", "DeviceId"), table);
        assertTrue(!table.contains("<TABLE id=\"progress\""), table);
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
}
