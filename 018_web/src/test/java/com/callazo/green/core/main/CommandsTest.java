/*
 * End-to-end tests that drive the server's typed command line and its menu commands over HTTP,
 * then check the core database, trend store, event records, audit log and files that each command
 * should change. A single server is started for the whole class on fresh data: the startup form
 * creates the installer account, node types 207, 204 and 230 are appended to the node type table,
 * and an equipment node with an `sp` point is seeded. Every test logs in again and gets its own
 * browser session id (`wbs`), but all tests share the same database, so values such as `sp` are
 * overwritten from test to test. The restart test is ordered last because it stops the server. The
 * node type table is restored once all tests have run.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.web.coreaccess.valuebinders.HoaValueBinder;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.stubs.bacnetdevice.BACnetDeviceStandIn;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Date;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The commands typed in the web UI's command line (ManualCommandServlet) on nodes of the test, and
 * a peer server's check of a navigation (HSVerifierServlet), on a server started on new core data.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    /**
     * The equipment location most commands run at. `start` gives it node type 207 and an `sp` of
     * 70; later tests set `sp` to 72, 73 and 74 and hang extra points and trend logs below it.
     */
    private static final String AHU = "/trees/geographic/bldg/ahu";
    /**
     * HTTP port the server is started on, picked free before the start. Every `Http` client in the
     * tests talks to this port.
     */
    private static int port;
    /**
     * HTTPS port, published through a system property before the server starts. The
     * peer-navigation test points a server link at it, so the server answers its own HSVerifier
     * request over HTTPS.
     */
    private static int sslPort;
    /**
     * The node type table in the resources directory. `start` appends to it, and so does the
     * driver update test.
     */
    private static File table;
    /**
     * Contents of the table before `start` touched it. Null means the file did not exist, so
     * `stop` deletes the file instead of writing these bytes back.
     */
    private static byte[] tableBefore;

    /**
     * The SSL properties are set before `LoginPathTest.startOnNewData`, so they are already in
     * place when that call starts the server.
     */
    @BeforeAll
    static void start() throws Exception {
        // The two ports come from separate `freePort` calls. Each one was free when it was picked.
        port = Http.freePort();
        // HTTPS too: a peer server asks another's HSVerifier over HTTPS (here it asks itself)
        sslPort = Http.freePort();
        System.setProperty("callazo.green.sslport", String.valueOf(sslPort));
        System.setProperty("callazo.green.sslmode", "both");
        // Starts the server on a fresh data set bound to `port`, so the startup form below is
        // still open.
        LoginPathTest.startOnNewData(port);
        Http http = new Http(port);
        // Opens the index page first, as a browser would, before the startup form is posted.
        http.get("/~index");
        // A 302 from the startup form means the setup was accepted. It creates the installer
        // account whose password `inst-pass1` every later login uses. The password is sent in the
        // form `LoginPathTest.encoded` produces.
        assertEquals(302, http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant",
                "dateFormat", "2", "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1")).statusCode());
        // node type 207 is equipment (the table is put back as it was at the end)
        table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        // On fresh data the resources directory may not exist yet. Creating it lets the write
        // below succeed.
        Files.createDirectories(table.getParentFile().toPath());
        // Taken before the append, so `stop` can undo both this append and the one in the driver
        // update test in a single write.
        tableBefore = table.exists() ? Files.readAllBytes(table.toPath()) : null;
        // APPEND together with a leading newline keeps the first added line from joining an
        // unterminated last line already in the file. CREATE covers the case where the table is
        // new. The three `type` lines map 207, 204 and 230 to the equipment, device and trend
        // categories.
        Files.write(table.toPath(), ("\ncategory.equipment=0x100000\ncategory.device=0x1000\n"
                + "category.trend=0x40000000\ntype.207=equipment,equipment\ntype.204=bacnet_device,device\n"
                + "type.230=trend_log,trend\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Makes the `ahu` location equipment (type 207). This has to happen after the table append
        // so that the type is known.
        CoreDatabaseServer.putNode(AHU + "/~nodetype", "207");
        // Seeded `sp` value; the first test changes it from 70 to 72.
        CoreDatabaseServer.putNode(AHU + "/sp", "70");
    }

    /**
     * Runs after every test, including the restart test, which may already have stopped the
     * server.
     */
    @AfterAll
    static void stop() throws Exception {
        // Stops the server that `startOnNewData` started.
        CoreApp.stop();
        // Turns the SSL mode property back to `off`, so the `both` setting does not carry past
        // this class.
        System.setProperty("callazo.green.sslmode", "off");
        // Restores the table by deleting it or rewriting its saved bytes, which also drops the
        // definition type the driver test appended.
        if (tableBefore == null)
            Files.deleteIfExists(table.toPath());
        else
            Files.write(table.toPath(), tableBefore);
    }

    /** Logs in through the login page (no page binds the location's data: the commands bind it); the browser session's id. */
    private static String login(Http http, String user, String password) throws Exception {
        // Delegates to the shared helper. Its result is the session id each command below passes
        // as `wbs`.
        return http.login(user, password);
    }

    /**
     * Pulls the browser session id out of a login redirect such as `Location: …/main.jsp?wbs=123`,
     * which gives `123`.
     */
    private static String wbs(HttpResponse<String> login) {
        // A response with no Location header is matched as an empty string, so `find` fails rather
        // than throwing.
        Matcher m = Pattern.compile("main\\.jsp\\?wbs=(\\d+)").matcher(login.headers().firstValue("Location").orElse(""));
        // On failure the status and body become the assertion message, which shows why no session
        // was made.
        assertTrue(m.find(), login.statusCode() + " " + login.body());
        return m.group(1);
    }

    /**
     * Runs a typed command with the command line positioned at `AHU`.
     */
    private static String command(Http http, String wbs, String action) throws Exception {
        return command(http, wbs, AHU, action);
    }

    /**
     * The command line addresses its location by database id, so the path is first turned into its
     * dbid. The action is URL-encoded so that spaces and slashes reach the servlet intact. Only
     * the body is returned; unlike `menuCommand`, the status code is not checked.
     */
    private static String command(Http http, String wbs, String at, String action) throws Exception {
        String dbid = String.valueOf(CoreDatabaseServer.getDbid(at));
        return http.get("/_common/servlet/lvl5/manualcommand?wbs=" + wbs + "&id=" + dbid + "&action="
                + URLEncoder.encode(action, StandardCharsets.UTF_8)).body();
    }

    /**
     * One session runs good, incomplete, invalid and unknown commands in turn; each answer body is
     * checked for its script or message.
     */
    @Test
    void typedCommandsActOnTheNodesAndABadOneIsAnsweredWithItsMessage() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");

        // An absolute path sets the point no matter where the command line is.
        command(http, wbs, "set /trees/geographic/bldg/ahu/sp 72");
        assertEquals("72", CoreDatabaseServer.getNodeValue(AHU + "/sp"));

        // relative to the node the command line was at
        String go = command(http, wbs, "go sp");
        // `go sp` is resolved against `AHU`, so the page is told to jump to `AHU + "/sp"`.
        assertTrue(go.contains("top.jumpToTreeLocation( \"/trees/geographic/bldg/ahu/sp\","), go);
        // `trends` resolves the same way and adds the `trends` view to the jump.
        String trends = command(http, wbs, "trends sp");
        assertTrue(trends.contains("top.jumpToTreeLocation( \"/trees/geographic/bldg/ahu/sp\", \"trends\","), trends);
        // `copy` takes no argument and answers with the global copy page.
        assertTrue(command(http, wbs, "copy").contains("/_common/lvl5/global/globalcopy.jsp"));

        // a command without its argument, a wrong one, and one that does not exist
        assertTrue(command(http, wbs, "trends").contains("Enter the trend or the point whose trends are to be shown"));
        assertTrue(command(http, wbs, "go nosuch").contains("is not valid at your current location"));
        assertTrue(command(http, wbs, "frobnicate 1").contains("Unknown command:\\\"frobnicate 1\\\""));
        assertTrue(command(http, wbs, "reportpdf onlyone").contains("syntax is reportpdf infile outfile"));
        // `AHU` is equipment (type 207), not a device, so a plain driver update there is refused.
        assertTrue(command(http, wbs, "updatedriver").contains("The driver update failed: drivers can be updated only from a device."));
        assertTrue(command(http, wbs, "shutdown").contains("use the management tool to shut it down.</BODY>"));
    }

    /**
     * `updatedriver net` run at one device should update only the devices of the same model on
     * that device's network.
     */
    @Test
    void updateDriverNetUpdatesTheDevicesWithTheDriverOnTheDevicesNetworkOnly() throws Exception {
        // Adds a definition type (300) for the driver node. Only the saved copy restored in `stop`
        // removes it again.
        Files.write(table.toPath(), "\ncategory.definition=0x400000\ntype.300=definition,definition\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // Model `UD1` names its drivers by the pattern `drv_<digits>.driver`, which the file
        // `drv_2.driver` below matches.
        CoreDatabaseServer.putNode("/defs/devices/ud1/~modelname", "UD1");
        CoreDatabaseServer.putNode("/defs/devices/ud1/~driverpattern", "drv_\\d+\\.driver");
        CoreDatabaseServer.putNode("/defs/drivers/drv_2/~nodetype", "300");
        // A driver file in the driver directory that the update can load. Its one line gives
        // `drv_2` the definition type.
        File driver = new File(CJFileType.driver.getHelper().getDirectory(), "drv_2.driver");
        Files.createDirectories(driver.getParentFile().toPath());
        Files.writeString(driver.toPath(), "/defs/drivers/drv_2/~nodetype=300\n");
        // `d1` and `d2` sit on network `uda` (number 301) and `d3` on `udb` (number 302). All
        // three start on the `drv_1` driver.
        String[] devices = {"/trees/network/uda/d1", "/trees/network/uda/d2", "/trees/network/udb/d3"};
        CoreDatabaseServer.putNode("/trees/network/uda/~networknumber", "301");
        CoreDatabaseServer.putNode("/trees/network/udb/~networknumber", "302");
        for (String device : devices) {
            CoreDatabaseServer.putNode(device + "/~nodetype", "204");
            CoreDatabaseServer.putNode(device + "/~modelname", "UD1");
            CoreDatabaseServer.putNode(device + "/drv/~nodetype", "207");
            CoreDatabaseServer.putNode(device + "/drv/~definition", "/defs/drivers/drv_1");
        }
        try {
            Http http = new Http(port);
            String wbs = login(http, "installer", "inst-pass1");
            // Run at `d1`, so only network 301 is in scope: `d1` and `d2` move to `drv_2`, while
            // `d3` on 302 keeps `drv_1`.
            String answer = command(http, wbs, devices[0], "updatedriver net");
            assertTrue(answer.contains("The driver update is done"), answer);
            assertTrue(CoreDatabaseServer.getNodeValue(devices[0] + "/drv/~definition").endsWith("drv_2"));
            assertTrue(CoreDatabaseServer.getNodeValue(devices[1] + "/drv/~definition").endsWith("drv_2"));
            assertEquals("/defs/drivers/drv_1", CoreDatabaseServer.getNodeValue(devices[2] + "/drv/~definition"));
        } finally {
            // Only the driver file is removed. The device and definition nodes stay in the shared
            // database.
            Files.delete(driver.toPath());
        }
    }

    /**
     * A typed `set` resolves its relative path from where the session last navigated, not from the
     * root.
     */
    @Test
    void aTypedSetActsAtTheLocationTheSessionNavigatedTo() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // `/~abspath` with `lcount=1` moves the session's current location to `/trees/geographic`.
        assertEquals(200, http.get("/~abspath/trees/geographic?wbs=" + wbs + "&lcount=1").statusCode());
        // the instance location an action set's page gives (StaticProcessor), not the root
        WebBrowserSession session = (WebBrowserSession) UserSession.findSession(Integer.parseInt(wbs));
        // Checks that the move took effect before the relative set depends on it.
        assertEquals("/trees/geographic", session.getCurrentLocation().getPath());
        // `bldg/ahu/sp` is relative to `/trees/geographic`, so it reaches `AHU + "/sp"`. The
        // answer is the failure message.
        String answer = command(http, wbs, "set bldg/ahu/sp 73");
        assertEquals("73", CoreDatabaseServer.getNodeValue(AHU + "/sp"), answer);
    }

    /**
     * A set that fails must put the session's audit flag and audit log back the way they were.
     */
    @Test
    void aRefusedSetLeavesTheSessionsAuditingAsItWas() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // A successful set first, so the audit state below is captured after normal use.
        command(http, wbs, "set sp 74");
        CoreDataSession session = ((WebBrowserSession) UserSession.findSession(Integer.parseInt(wbs))).getCoreDataSession();
        boolean auditing = session.isAuditEnabled();
        Object auditLog = session.getAuditLog();
        command(http, wbs, "set nosuch 5");
        assertEquals(auditing, session.isAuditEnabled());
        // The audit log is compared by identity: the refused set must leave the same object in
        // place, not a new or equal one.
        assertTrue(auditLog == session.getAuditLog());
    }

    /**
     * The peer check accepts the caller only when `spwd` decrypts to the server password. Three
     * calls send a wrong value, a foreign value and the right value.
     */
    @Test
    void aPeerServersCheckLogsInWithTheServerPasswordAndRefusesAWrongOne() throws Exception {
        // The server password the check compares `spwd` against.
        CoreDatabaseServer.putNode(HSUtil.PASSWORD_NODE, "hs-secret");
        Operator installer = Operator.getOperator("installer");
        // The query ends in `spwd=`, so each call appends its own value. The operator's stored
        // encrypted password goes in `pwd`.
        String query = "/HSVerifier?path=" + URLEncoder.encode("/trees/geographic/bldg", StandardCharsets.UTF_8)
                + "&operator=installer&pwd=" + URLEncoder.encode(installer.getEncryptedPassword(), StandardCharsets.UTF_8)
                + "&server=127.0.0.1:" + port + "&spwd=";

        // Encrypted under this system's own key, so it decrypts cleanly but does not match.
        String wrong = PolicyUtils.AESencrypt("not-it", PolicyUtils.KeyType.SYSTEM);
        assertEquals("hs_server_request_not_authorized",
                new Http(port).get(query + URLEncoder.encode(wrong, StandardCharsets.UTF_8)).body());

        // a password sent under another installation's key is refused too
        assertEquals("hs_server_request_not_authorized",
                new Http(port).get(query + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").body());

        // The right password, encrypted the same way, should be answered with a login URL.
        String right = PolicyUtils.AESencrypt("hs-secret", PolicyUtils.KeyType.SYSTEM);
        String answer = new Http(port).get(query + URLEncoder.encode(right, StandardCharsets.UTF_8)).body();
        // The whole answer must be one HTTPS URL to this host at the HTTP port number, ending in
        // an `auth-tok` that is captured up to the end.
        Matcher m = Pattern.compile("^https://127\\.0\\.0\\.1:" + port + "/_common/lvl5/bookmark\\.jsp\\?path=.*&auth-tok=(.+)$").matcher(answer);
        assertTrue(m.find(), answer);
        // the browser takes the token to the peer's login
        Http browser = new Http(port);
        browser.get("/~index");
        // A login redirect carrying a session id shows the token was accepted.
        wbs(browser.get("/?language=en&auth-tok=" + m.group(1)));
        // The same token used again by another client gets no `main.jsp` redirect, so a token logs
        // in only once.
        assertFalse(new Http(port).get("/?language=en&auth-tok=" + m.group(1)).headers().firstValue("Location").orElse("").contains("main.jsp"));
    }

    /** A UDP port on loopback that nothing listens on (it was free a moment ago). */
    private static int unusedUdpPort() throws Exception {
        // Binding port 0 on loopback lets the system pick a free port. Closing the socket when the
        // block ends leaves that port with no listener, though something else could take it later.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Runs a menu command as the session's page asks for it (its name as CommandFactory knows it, its parameters); the script it answers with. */
    private static String menuCommand(Http http, String wbs, String name, String... parameters) throws Exception {
        // Parameters come in name/value pairs: `("id", "42", "what", "m")` appends
        // `&id=42&what=m`. An odd count throws on `parameters[i + 1]`. Only the values are
        // encoded, so names must already be safe in a URL.
        StringBuilder query = new StringBuilder("/_common/servlet/lvl5/menucommand?wbs=" + wbs + "&cmd=" + name);
        for (int i = 0; i < parameters.length; i += 2)
            query.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        HttpResponse<String> answer = http.get(query.toString());
        // Any status other than 200 fails the test, and the body becomes the message.
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    /**
     * The menu command removes the logged-in operator's `reports` and `preferences` subtrees.
     */
    @Test
    void clearReportsAndPreferencesRemovesTheOperatorsOwn() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // A data session is opened on the web session only to find the installer's operator node
        // path. It is closed straight after.
        CoreDataSession session = CoreDataSession.open(UserSession.findSession(Integer.parseInt(wbs)));
        String node = Operator.getOperator("installer").getNode(session).getPath();
        session.close();
        CoreDatabaseServer.putNode(node + "/reports/weekly", "r");
        CoreDatabaseServer.putNode(node + "/preferences/startlocation", "/trees/geographic/bldg");
        // Succeeds by asking the page to reload the action page.
        assertTrue(menuCommand(http, wbs, "clearReportsAndPreferences").contains("top.reloadActionPage()"));
        // Whole subtrees are gone, not just the leaves written above.
        assertEquals(null, CoreDatabaseServer.getNodeValue(node + "/reports"));
        assertEquals(null, CoreDatabaseServer.getNodeValue(node + "/preferences"));
    }

    /**
     * `cleartrend` at a node empties the trend logs below it and audits the deletion.
     */
    @Test
    void clearTrendDeletesTheSamplesOfTheTrendLogsBelowTheNode() throws Exception {
        // Type 230 is a trend log according to the table appended in `start`.
        String log = AHU + "/sp/trend_log";
        CoreDatabaseServer.putNode(log + "/~nodetype", "230");
        TrendDB db = com.callazo.green.core.data.CoreDatabaseServer.getTrendDB();
        // The progress output goes to a discarded `StringWriter`. With these arguments the store
        // is expected to hold 24 records for the log.
        db.generateAndInsertSamples(null, 60, 24, 1, List.of(log), new PrintWriter(new StringWriter()));
        assertEquals(24L, db.selectMetaData(null, log, false).getRecordCount());
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // Run at `AHU`, two levels above the log, which shows that logs below the node are
        // reached.
        menuCommand(http, wbs, "cleartrend", "id", String.valueOf(CoreDatabaseServer.getDbid(AHU)));
        assertEquals(0L, db.selectMetaData(null, log, false).getRecordCount());
        // The audit line names the node by its name.
        assertTrue(Files.readString(new File(CJProductDirectories.getDataDir(), "audit.log").toPath())
                .contains("Deleted all trends for \"ahu\" (ahu)"));
    }

    /**
     * `deleteunused` for programs removes program files that no equipment definition refers to,
     * and audits each deletion.
     */
    @Test
    void deleteUnusedDeletesTheProgramsNoEquipmentRuns() throws Exception {
        CoreDatabaseServer.putNode("/trees/geographic/bldg/vav/~nodetype", "207");
        // The definition's last segment is `ahu_vav`, which ties this equipment to
        // `ahu_vav.equipment`.
        CoreDatabaseServer.putNode("/trees/geographic/bldg/vav/~definition", "/trees/config/defs/ahu_vav");
        File programs = CJFileType.program.getHelper().getDirectory();
        Files.createDirectories(programs.toPath());
        File used = new File(programs, "ahu_vav.equipment");
        // No equipment in the data refers to `old_fan`, so this is the file expected to go.
        File unused = new File(programs, "old_fan.equipment");
        Files.writeString(used.toPath(), "used");
        Files.writeString(unused.toPath(), "unused");
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // The answer closes the window it was run from.
        assertTrue(menuCommand(http, wbs, "deleteunused", "type", "program").contains("top.close()"));
        assertTrue(used.exists());
        assertFalse(unused.exists());
        String audit = Files.readString(new File(CJProductDirectories.getDataDir(), "audit.log").toPath());
        // The audit entry is tab-separated: the action, then the file it deleted.
        assertTrue(audit.contains("Unused program Delete\tDeleted old_fan.equipment"), audit);
    }

    /**
     * The menu time sync sends the time to each device on the network, and the device records when
     * it got it.
     */
    @Test
    void timeSyncSetsTheClocksOfTheDevices() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // A device listening on loopback; port 0 lets the system choose its port, read back later
        // with `getPort`.
        BACnetDeviceStandIn device = new BACnetDeviceStandIn(4701, "Device 4701", 24, new InetSocketAddress(loopback, 0));
        device.start();
        // A connection named `tsnet` for network 1700. The node for that network below refers to
        // it by name.
        BACnetIPConnection connection = new BACnetIPConnection("tsnet", "tsnet", 1700, 4300, 24, new InetSocketAddress(loopback, 0),
                new InetSocketAddress(loopback, unusedUdpPort()));
        connection.connect();
        // Registered so the network node's `~connection` value can find the connection by name.
        ConnectionManager.addConnection(connection);
        try {
            String net = "/trees/network/tsnet";
            CoreDatabaseServer.putNode(net + "/~connection", "tsnet");
            CoreDatabaseServer.putNode(net + "/~networknumber", "1700");
            CoreDatabaseServer.putNode(net + "/dev/~nodetype", "204");
            CoreDatabaseServer.putNode(net + "/dev/~deviceid", "8:4701");
            // Sends the device's messages to the port it really listens on.
            CoreDatabaseServer.putNode(net + "/dev/~macaddress", "127.0.0.1:" + device.getPort());
            Http http = new Http(port);
            String wbs = login(http, "installer", "inst-pass1");
            String script = menuCommand(http, wbs, "runtimesync");
            // The answer reports success before the device has necessarily handled the message,
            // hence the poll below.
            assertTrue(script.contains("timeSyncDone(\"The time was sent.\", true)"), script);
            // Waits up to about one second (50 × 20 ms) for the device to record a time sync.
            for (int i = 0; i < 50 && device.getFieldServices().getLastTimeSync() == null; i++)
                Thread.sleep(20);
            // The recorded time has to begin with today's date in ISO form, for example
            // `2024-05-01…`. A null never matches.
            assertTrue(String.valueOf(device.getFieldServices().getLastTimeSync()).startsWith(LocalDate.now().toString()));
        } finally {
            // Tear-down runs in reverse order: unregister, disconnect, then stop the device.
            ConnectionManager.removeConnection(connection);
            connection.disconnect();
            device.stop();
        }
    }

    /**
     * Navigating to a linked server asks that server's HSVerifier for a token, then sends the
     * browser to the URL it returns.
     */
    @Test
    void navigatingToAPeerServerLogsInThereWithTheTokenItsHSVerifierGives() throws Exception {
        // Also set here, so this test does not depend on the HSVerifier test having run first.
        CoreDatabaseServer.putNode(HSUtil.PASSWORD_NODE, "hs-secret");
        String link = "/trees/geographic/bldg/peer";
        CoreDatabaseServer.putNode(link, "");
        // The link points at this server's own HTTPS port, which makes it act as its own peer.
        CoreDatabaseServer.putNode(link + "/~serveraddress", "127.0.0.1:" + sslPort);
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // `altid` selects the link node by dbid; `path` is where the session should land on the
        // peer.
        String script = menuCommand(http, wbs, "navigatetoserver", "path", "/trees/geographic", "altid", String.valueOf(CoreDatabaseServer.getDbid(link)));
        // The answer logs the browser out and hands it the peer's URL, URL-encoded, as the second
        // argument of `performLogout`.
        Matcher m = Pattern.compile("performLogout\\( null, '([^']+)'").matcher(script);
        assertTrue(m.find(), script);
        String url = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        // the peer's answer, made for this server's HTTP port
        assertTrue(url.startsWith("http://127.0.0.1:" + port + "/_common/lvl5/bookmark.jsp?path="), url);
        // the browser follows it and is logged in there at the path (the installer starts at /trees/network)
        Http browser = new Http(port);
        // Only the part from `/_common` on is requested, because the client is already bound to
        // `port`.
        String peerWbs = wbs(browser.get(url.substring(url.indexOf("/_common"))));
        // The main page shows the requested path, not the installer's usual start at
        // `/trees/network`.
        assertTrue(browser.get("/_common/lvl5/main.jsp?wbs=" + peerWbs).body().contains("data-path=\"/trees/geographic\""));
        // with no server password set, the peer refuses the request
        CoreDatabaseServer.putNode(HSUtil.PASSWORD_NODE, "");
        script = menuCommand(http, wbs, "navigatetoserver", "path", "/trees/geographic", "altid", String.valueOf(CoreDatabaseServer.getDbid(link)));
        assertTrue(script.contains("The other server refused the request"), script);
    }

    /**
     * `reload` puts equipment back to match its definition, and reports an error without changing
     * anything when the definition is empty.
     */
    @Test
    void reloadPutsTheEquipmentBackToItsDefinitionAndRefusesAnEmptyOne() throws Exception {
        String def = "/trees/config/defs/fan_def";
        String fan = "/trees/geographic/bldg/fan";
        // The `fan_def` definition holds `sp` = 55. The fan differs from it with `sp` = 60 and an
        // extra child.
        CoreDatabaseServer.putNode(def + "/~nodetype", "207");
        CoreDatabaseServer.putNode(def + "/sp", "55");
        CoreDatabaseServer.putNode(fan + "/~nodetype", "207");
        CoreDatabaseServer.putNode(fan + "/~definition", def);
        CoreDatabaseServer.putNode(fan + "/sp", "60");
        CoreDatabaseServer.putNode(fan + "/extra", "x");
        // An equipment definition with no points at all, used by `fan2`.
        String empty = "/trees/config/defs/empty_def";
        CoreDatabaseServer.putNode(empty + "/~nodetype", "207");
        CoreDatabaseServer.putNode("/trees/geographic/bldg/fan2/~nodetype", "207");
        CoreDatabaseServer.putNode("/trees/geographic/bldg/fan2/~definition", empty);
        CoreDatabaseServer.putNode("/trees/geographic/bldg/fan2/sp", "61");
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // The reload finishes after the answer, so the test polls for up to about 5 s (100 × 50
        // ms) until `extra` disappears.
        command(http, wbs, fan, "reload nodownload");
        for (int i = 0; i < 100 && CoreDatabaseServer.getNodeValue(fan + "/extra") != null; i++)
            Thread.sleep(50);
        // Values are taken from the definition and children it lacks are removed.
        assertEquals("55", CoreDatabaseServer.getNodeValue(fan + "/sp"));
        assertEquals(null, CoreDatabaseServer.getNodeValue(fan + "/extra"));

        command(http, wbs, "/trees/geographic/bldg/fan2", "reload nodownload");
        // Every pass appends all current user errors again, so `told` can repeat text. Only
        // whether the message appears anywhere matters.
        StringBuilder told = new StringBuilder();
        for (int i = 0; i < 100 && told.indexOf("Error validating empty_def") < 0; i++) {
            Thread.sleep(50);
            for (ErrorManager.ErrorMessage m : UserSession.findSession(Integer.parseInt(wbs)).getErrorManager().getUserErrors())
                told.append(m.detailText).append('\n');
        }
        assertTrue(told.indexOf("Error validating empty_def") >= 0, told.toString());
        // The refused reload left the point as it was.
        assertEquals("61", CoreDatabaseServer.getNodeValue("/trees/geographic/bldg/fan2/sp"));
    }

    @Test
    void rebuildMakesTheEquipmentsPagesAndPutsTheBundlesInReadableForm() throws Exception {
        CoreDatabaseServer.putNode("/trees/geographic/bldg/fan3/~nodetype", "207");
        File bundle = new File(CJProductDirectories.getResourcesDir(), "h20texts.properties");
        // Written as UTF-8, so `ü` and `ß` take two bytes each.
        Files.writeString(bundle.toPath(), "greeting=gr\u00fc\u00df\n", StandardCharsets.UTF_8);
        try {
            Http http = new Http(port);
            String wbs = login(http, "installer", "inst-pass1");
            assertTrue(command(http, wbs, "/trees/geographic/bldg/fan3", "rebuild").contains("top.reloadActionPage()"));
            assertEquals("greeting=gr\\u00fc\\u00df\n", Files.readString(bundle.toPath(), StandardCharsets.ISO_8859_1));
        } finally {
            Files.deleteIfExists(bundle.toPath());
        }
    }

    /**
     * Turning security domains off works; turning them on is refused without a licence and
     * reported as a user error.
     */
    @Test
    void systemSecurityTurnsSecurityDomainsOffButNotOnWithoutTheLicence() throws Exception {
        String node = "/trees/config/system/uisettings/enablesecuritydomains";
        CoreDatabaseServer.putNode(node, "true");
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        menuCommand(http, wbs, "systemsecurity", "enable", "false");
        assertEquals("false", CoreDatabaseServer.getNodeValue(node));
        menuCommand(http, wbs, "systemsecurity", "enable", "true");
        // Still `false`: the refused enable did not write the node.
        assertEquals("false", CoreDatabaseServer.getNodeValue(node));
        List<ErrorManager.ErrorMessage> errors = UserSession.findSession(Integer.parseInt(wbs)).getErrorManager().getUserErrors();
        // Failure reports only the error count.
        assertTrue(errors.stream().anyMatch(e -> e.detailText.contains("Security domains are not licensed")), String.valueOf(errors.size()));
    }

    /**
     * A library update check for an equipment is answered with the page's failure callback.
     */
    @Test
    void updateFromLibraryIsAnsweredThatTheEquipmentBuilderIsNotThere() throws Exception {
        CoreDatabaseServer.putNode("/trees/geographic/bldg/fan4/~nodetype", "207");
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        String answer = menuCommand(http, wbs, "updatefromlibrary", "command", "check_update",
                "me", String.valueOf(CoreDatabaseServer.getDbid("/trees/geographic/bldg/fan4")));
        assertTrue(answer.contains("parent.updateFromLibraryFailed("), answer);
    }

    /**
     * A hand-off-auto value binder reads and writes a point's `locked` child through a data
     * session.
     */
    @Test
    void aHandOffAutoSwitchShowsAndSetsTheLockOfAMicroblock() throws Exception {
        String point = AHU + "/fan_hoa";
        // Node type 610 is not in the table appended in `start`.
        CoreDatabaseServer.putNode(point + "/~nodetype", "610");
        CoreDatabaseServer.putNode(point + "/locked", "false");
        String wbs = login(new Http(port), "installer", "inst-pass1");
        CoreDataSession session = CoreDataSession.open(UserSession.findSession(Integer.parseInt(wbs)));
        try {
            // The binder is given the point node, found through the web session's data session.
            HoaValueBinder hoa = new HoaValueBinder("", "locked", false, session.getExpectedNode(point));
            // `null` is passed for the argument of both `getValue` and `setValue`.
            assertEquals("false", hoa.getValue(null));
            hoa.setValue(null, "true");
            assertEquals("true", CoreDatabaseServer.getNodeValue(point + "/locked"));
            assertEquals("true", hoa.getValue(null));
        } finally {
            // The data session opened above is closed even when an assertion fails.
            session.close();
        }
    }

    /**
     * The download command at `AHU` answers with a popup and neither of the two error messages
     * checked here.
     */
    @Test
    void downloadRunsTheShellsDownloadAtTheLocation() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        String answer = menuCommand(http, wbs, "download", "id", String.valueOf(CoreDatabaseServer.getDbid(AHU)), "what", "m");
        assertTrue(answer.contains("top.popup(\"") && !answer.contains("Cannot download") && !answer.contains("does not exist"), answer);
    }

    /**
     * `create` makes a child node below the location and jumps there; `deletenode` removes it and
     * jumps back to the parent.
     */
    @Test
    void createAndDeleteNodeMakeAndRemoveANodeBelowTheLocation() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        String bldg = "/trees/geographic/bldg";
        // `name`, `type` and `displayname` describe the new child under `bldg`.
        String made = menuCommand(http, wbs, "create", "id", String.valueOf(CoreDatabaseServer.getDbid(bldg)), "name", "pump",
                "type", "207", "displayname", "Pump 1");
        assertTrue(made.contains("jumpToTreeLocation('" + bldg + "/pump')"), made);
        assertEquals("207", CoreDatabaseServer.getNodeValue(bldg + "/pump/~nodetype"));
        // The new node's dbid exists only after the create, so it is looked up at this point.
        String deleted = menuCommand(http, wbs, "deletenode", "id", String.valueOf(CoreDatabaseServer.getDbid(bldg + "/pump")));
        assertTrue(deleted.contains("jumpToTreeLocation('" + bldg + "')"), deleted);
        assertEquals(null, CoreDatabaseServer.getNodeValue(bldg + "/pump"));
    }

    /**
     * Deleting expired historical trends with `days` = 1 removes samples older than a day and
     * reports how many were deleted.
     */
    @Test
    void deleteExpiredHistoricalTrendsKeepsTheRecentSamples() throws Exception {
        String log = "/trees/geographic/bldg/fan5/trend_log";
        CoreDatabaseServer.putNode(log + "/~nodetype", "230");
        TrendDB db = com.callazo.green.core.data.CoreDatabaseServer.getTrendDB();
        // Same generator as the `cleartrend` test, but with 3 in place of 1; the assertions count
        // 72 samples in all.
        db.generateAndInsertSamples(null, 60, 24, 3, List.of(log), new PrintWriter(new StringWriter()));
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // The cutoff is one day (86,400,000 ms) before the command. It is taken first, so the
        // server's own cutoff is no earlier.
        long cutoff = System.currentTimeMillis() - 86400000L;
        String answer = menuCommand(http, wbs, "deleteexpiredhistoricaltrends", "id",
                String.valueOf(CoreDatabaseServer.getDbid("/trees/geographic/bldg/fan5")), "days", "1");
        List<com.callazo.green.core.trend.CoreTrendRecord> kept = db.selectRecords(db.selectMetaData(null, log, false));
        // Some samples are kept and some deleted. With 24 kept, the answer must read `Deleted 48
        // trend samples`.
        assertTrue(kept.size() > 0 && kept.size() < 72, answer);
        // A 60 s allowance absorbs the difference between the test's clock reading and the
        // server's.
        assertTrue(kept.stream().allMatch(r -> r.getTimestamp().getTime() >= cutoff - 60000L));
        assertTrue(answer.contains("Deleted " + (72 - kept.size()) + " trend samples"), answer);
    }

    /**
     * A simulated alarm at the session's location stays pending its return until a
     * return-to-normal is simulated.
     */
    @Test
    void aSimulatedAlarmWaitsForItsReturnUntilTheReturnIsSimulated() throws Exception {
        // a location with pages, for the session to go to
        String point = "/trees/geographic/bldg/fan6";
        CoreDatabaseServer.putNode(point + "/~nodetype", "207");
        // An action set with the location definition gives `fan6` pages, so navigating there sets
        // the session's location.
        CoreDatabaseServer.putNode(point + "/action-set", "");
        CoreDatabaseServer.putNode(point + "/action-set/~definition", "/defs/actionsets/location");
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        assertEquals(200, http.get("/~abspath" + point + "?wbs=" + wbs + "&lcount=1").statusCode());
        assertTrue(menuCommand(http, wbs, "runAlarmSimulate").contains("finishRunSimulateNow()"));
        com.callazo.green.core.event.EventFilter filter = new com.callazo.green.core.event.EventFilter();
        // The filter covers records under the geographic root, which includes `fan6`.
        filter.setIsOnGeoRoot(true);
        // If no pending alarm is found at `fan6`, the error shows where the session actually was.
        CoreEventRecord alarm = CoreEventRecordManager.getRecords(filter, 0).stream()
                .filter(r -> r.getSourcePath().equals(point) && r.getReturnPending()).findFirst()
                .orElseThrow(() -> new AssertionError(UserSession.findSessionUnchecked(wbs).getCurrentLocation().getPath()));
        menuCommand(http, wbs, "runRTNSimulate");
        // The alarm record is read again by id, because the local copy will not show the change.
        assertFalse(CoreEventRecordManager.selectRecord(alarm.getRecordID()).getReturnPending());
        // The return is recorded as its own record tied to the alarm by incident start id, with
        // target state 0.
        assertTrue(CoreEventRecordManager.getRecords(filter, 0).stream()
                .anyMatch(r -> r.getIncidentStartRecordID() == alarm.getRecordID() && r.getToState() == 0));
    }

    /**
     * A name the command factory does not know gets its message, with escaped quotes, in a 200
     * answer.
     */
    @Test
    void anUnknownMenuCommandIsAnsweredWithTheFactorysMessage() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        assertTrue(menuCommand(http, wbs, "frobnicate").contains("Command not found: \\\"frobnicate\\\""));
    }

    /**
     * `deleteclosedevents` removes an acknowledged event and keeps one still awaiting
     * acknowledgement.
     */
    @Test
    void deleteClosedEventsKeepsTheIncidentsStillOpen() throws Exception {
        CoreEventRecord closed = new CoreEventRecord();
        closed.setSourcePath(AHU + "/sp");
        closed.setAckPending(true);
        // Acknowledging makes this record the closed one; `open` is never acknowledged.
        closed.acknowledge(new Date(), 0);
        CoreEventRecordManager.addRecord(closed);
        CoreEventRecord open = new CoreEventRecord();
        open.setSourcePath(AHU + "/sp");
        open.setAckPending(true);
        CoreEventRecordManager.addRecord(open);
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // The count is expected to be exactly 1, which is the `closed` record.
        assertTrue(menuCommand(http, wbs, "deleteclosedevents").contains("Deleted 1 closed event records"));
        assertEquals(null, CoreEventRecordManager.selectRecord(closed.getRecordID()));
        // The open record can still be read under its own id.
        assertEquals(open.getRecordID(), CoreEventRecordManager.selectRecord(open.getRecordID()).getRecordID());
    }

    /**
     * Deleting old audit entries requires `days` as a number, removes entries older than that, and
     * audits the deletion itself.
     */
    @Test
    void deleteOldAuditEntriesKeepsTheRecentOnesAndWantsItsDays() throws Exception {
        File audit = new File(CJProductDirectories.getDataDir(), "audit.log");
        // Appended in the log's tab-separated form, dated well beyond 30 days back.
        Files.writeString(audit.toPath(), "2001-01-01T00:00:00.000+0000\tinstaller\t-\tan old one\t\n", StandardOpenOption.APPEND);
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // Without `days`, the command answers with a message instead of deleting anything.
        assertTrue(menuCommand(http, wbs, "deleteoldauditdbentries").contains("The number of days is missing or not a number"));
        assertTrue(menuCommand(http, wbs, "deleteoldauditdbentries", "days", "30").contains("Deleted 1 audit records"));
        String left = Files.readString(audit.toPath());
        assertFalse(left.contains("an old one"));
        // The audit line written by the deletion survives it.
        assertTrue(left.contains("Deleted 1 audit records older than 30 days"), left);
    }

    /**
     * `clearlocks` at `AHU` unlocks the values below it and leaves locks elsewhere alone.
     */
    @Test
    void clearLocksUnlocksTheValuesBelowTheNode() throws Exception {
        CoreDatabaseServer.putNode(AHU + "/sp/locked", "true");
        // A sibling of `ahu` under `bldg`, outside the cleared subtree.
        CoreDatabaseServer.putNode("/trees/geographic/bldg/other/locked", "true");
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        menuCommand(http, wbs, "clearlocks", "id", String.valueOf(CoreDatabaseServer.getDbid(AHU)));
        assertEquals("false", CoreDatabaseServer.getNodeValue(AHU + "/sp/locked"));
        assertEquals("true", CoreDatabaseServer.getNodeValue("/trees/geographic/bldg/other/locked"));
    }

    /**
     * Expiring passwords is allowed only to an administrator, and marks every other operator's
     * password as temporary while leaving the caller's alone.
     */
    @Test
    void expirePasswordsMakesTheOtherOperatorsChangeTheirs() throws Exception {
        // A second operator created directly, without going through the web pages.
        Operator.addOperator("clerk", "Clerk", "clerk-pass1".toCharArray());
        // an operator who is no administrator expires no one's
        Http clerk = new Http(port);
        // The clerk's own session is refused with the administrator message.
        assertTrue(menuCommand(clerk, login(clerk, "clerk", "clerk-pass1"), "expirepasswords").contains("Only an administrator"));
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        menuCommand(http, wbs, "expirepasswords");
        // A data session on the installer's web session is used to read the operator nodes, then
        // closed.
        CoreDataSession session = CoreDataSession.open(UserSession.findSession(Integer.parseInt(wbs)));
        try {
            assertEquals("true", Operator.getOperator("clerk").getNode(session).getChild("password_is_temporary").getValueString());
            assertEquals("false", Operator.getOperator("installer").getNode(session).getChild("password_is_temporary").getValueString());
        } finally {
            session.close();
        }
    }

    /**
     * CCN table discovery on an unlicensed system records a licence error for the session.
     */
    @Test
    void ccnTableDiscoveryIsAnsweredNotLicensed() throws Exception {
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // the equipment whose controller's tables are asked for is the tree location
        assertEquals(200, http.get("/~abspath" + AHU + "?wbs=" + wbs + "&lcount=1").statusCode());
        menuCommand(http, wbs, "ccnDiscoverTables");
        List<ErrorManager.ErrorMessage> errors = UserSession.findSession(Integer.parseInt(wbs)).getErrorManager().getUserErrors();
        assertTrue(errors.stream().anyMatch(e -> e.detailText.contains("The CCN protocol is not licensed")), String.valueOf(errors.size()));
    }

    /**
     * The connections command lists the users holding a named connection and can disconnect them.
     */
    @Test
    void connectionsListsWhoHoldsAConnectionAndDisconnectsThem() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        BACnetIPConnection connection = new BACnetIPConnection("cxnet", "cxnet", 1701, 4301, 24, new InetSocketAddress(loopback, 0),
                new InetSocketAddress(loopback, unusedUdpPort()));
        connection.connect();
        ConnectionManager.addConnection(connection);
        try {
            String net = "/trees/network/cxnet";
            CoreDatabaseServer.putNode(net + "/~connection", "cxnet");
            CoreDatabaseServer.putNode(net + "/~networknumber", "1701");
            // Connecting through the network node under the root session gives the connection one
            // user to list.
            ConnectionManager.connectTo(CoreDataSession.getRootSession().getExpectedNode(net));
            Http http = new Http(port);
            String wbs = login(http, "installer", "inst-pass1");
            String users = menuCommand(http, wbs, "connections", "connection_name", "cxnet", "connection_action", "showuserlist");
            // The list names each user with the network path in parentheses.
            assertTrue(users.contains("Users on this connection:") && users.contains("(" + net + ")"), users);
            menuCommand(http, wbs, "connections", "connection_name", "cxnet", "connection_action", "disconnect");
            // After the disconnect action, the connection has no users left.
            assertEquals(0, connection.getUserCount());
        } finally {
            ConnectionManager.removeConnection(connection);
            connection.disconnect();
        }
    }

    /** Last: the restart stops the server (its start script starts it again). */
    @Test
    @Order(Integer.MAX_VALUE)
    void restartStopsTheServerForItsStartToStartAgain() throws Exception {
        // Ordered last: the other tests have no `@Order` and so come before `Integer.MAX_VALUE`.
        Http http = new Http(port);
        String wbs = login(http, "installer", "inst-pass1");
        // The command answers before the stop happens, hence the poll below.
        assertTrue(command(http, wbs, "restart").contains("The system is restarting."));
        boolean stopped = false;
        // Polls up to about 10 s (100 × 100 ms) until a request fails with an I/O error, which
        // means the server is down.
        for (int i = 0; i < 100 && !stopped; i++) {
            Thread.sleep(100);
            try {
                new Http(port).get("/~index");
            } catch (java.io.IOException e) {
                stopped = true;
            }
        }
        // Fails if the server was still answering after the last poll.
        assertTrue(stopped);
    }
}
