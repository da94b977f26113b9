/*
 * Starts a server on fresh data whose BACnet/IP connection binds a free UDP port on loopback,
 * completes the first-time setup, logs in as the administrator and opens the connections page once
 * for the whole class. The tests then read the page's data set with dataSet and send it primitive
 * messages with message, both in that one session. The tests share the server's state and run in
 * their declared order: the second stops the connection, the third deletes its row, and the fourth
 * adds a new one.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionStarter;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The connections page (its xml tag on ConnectionsDatasource, the xml tag's default data source
 * CoreDatasource below it) on a server started with a BACnet/IP connection on loopback, logged in
 * as the administrator: the server's connections are listed with their state, a stopped
 * connection comes with the next update, a row deleted by the page stops and removes its
 * connection, and a row it adds is a new connection node.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionsListTest {
    /**
     * The connection's node in the config tree, named by ConnectionStarter.LOOKUP; the deletion
     * test checks that it no longer has a value.
     */
    private static final String NODE = "/trees/config/connections/" + ConnectionStarter.LOOKUP;
    private static Http http;
    /**
     * The session id that every request sends as its wbs parameter; set once by start.
     */
    private static String wbsId;

    @BeforeAll
    static void start() throws Exception {
        int port = Http.freePort();
        // Binding port 0 lets the system pick a free UDP port, and closing the socket at the end
        // of the try frees it for the server's connection.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("bacnet.ip.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("bacnet.ip.address", "127.0.0.1");
        String printedPassword;
        try {
            printedPassword = LoginPathTest.startOnNewData(port);
        } finally {
            System.clearProperty("bacnet.ip.address");
            System.clearProperty("bacnet.ip.port");
        }
        http = new Http(port);
        http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        // The administrator's password is the string that the start on new data returned.
        wbsId = http.login("administrator", printedPassword);
        HttpResponse<String> page = http.get("/~abspath/trees/geographic?page=/_common/lvl5/connections.jsp&wbs=" + wbsId + "&lcount=1");
        assertEquals(200, page.statusCode(), page.body());
        // The page must declare the "connections" PrimitiveXml, which is the id that dataSet and
        // message use.
        assertTrue(page.body().contains("new PrimitiveXml(\"connections\""), page.body());
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    private static String dataSet() throws Exception {
        // The cjxml servlet's XML for the "connections" data set, with a ROW element per
        // connection and VALUE elements per field.
        return http.get("/_common/servlet/lvl5/cjxml?wbs=" + wbsId + "&id=connections").body();
    }

    private static String message(String body) throws Exception {
        // Wraps the body in a one-message bundle for the "connections" realm and posts it as
        // text/xml with the browser User-Agent; returns the reply body.
        String bundle = "<MESSAGES realmId=\"connections\"><MESSAGE messageTypeId=\"primitive\" consumerId=\"prims\" messageId=\"1\"><BODY>"
                + body + "</BODY></MESSAGE></MESSAGES>";
        return http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/_common/servlet/msg?wbs=" + wbsId))
                .header("User-Agent", Http.BROWSER).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(bundle)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    @Order(1)
    void theServersConnectionsAreListedWithTheirState() throws Exception {
        String xml = dataSet();
        assertTrue(xml.contains("<VALUE id=\"name\">BACnet/IP</VALUE>"), xml);
        assertTrue(xml.contains("<VALUE id=\"stateTypePrimitive\">CONNECTED</VALUE>"), xml);
        assertTrue(xml.contains("<VALUE id=\"stateTextPrimitive\">Connected</VALUE>"), xml);
        // No session uses the connection yet, so its user count is 0.
        assertTrue(xml.contains("<VALUE id=\"users\">0</VALUE>"), xml);
    }

    @Test
    @Order(2)
    void aStoppedConnectionComesWithTheNextUpdate() throws Exception {
        // The first update comes before the stop, so the update sent after the stop is the next
        // one and must report STOPPED.
        message("<PRIMITIVE_UPDATE firstUpdate=\"true\" getFieldValues=\"true\"/>");
        HttpResponse<String> stop = http.get("/_common/servlet/lvl5/menucommand?wbs=" + wbsId
                + "&cmd=connections&connection_name=" + ConnectionStarter.LOOKUP + "&connection_action=stop");
        assertEquals(200, stop.statusCode(), stop.body());
        String reply = message("<PRIMITIVE_UPDATE getFieldValues=\"true\"/>");
        assertTrue(reply.contains("window.updatePrimitive(\"connections\""), reply);
        assertTrue(reply.contains("STOPPED"), reply);
    }

    @Test
    @Order(3)
    void aRowDeletedByThePageStopsAndRemovesItsConnection() throws Exception {
        // Takes the numeric id of the first row; the connection stopped in the previous test is
        // still listed, so find must succeed.
        Matcher row = Pattern.compile("<ROW id=\"(\\d+)\"").matcher(dataSet());
        assertTrue(row.find());
        String reply = message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"connections\"><![CDATA[<CHANGES id=\"connections\"><ROW id=\""
                + row.group(1) + "\" action=\"deleted\"/></CHANGES>]]></P></PRIMITIVE_SUBMIT>");
        assertTrue(reply.contains("frameManager.postComplete();"), reply);
        // One deleted row both removes the connection from the manager and removes its node, and
        // the data set then has no rows left.
        assertNull(ConnectionManager.getConnection(ConnectionStarter.LOOKUP));
        assertNull(CoreDatabaseServer.getNodeValue(NODE));
        assertTrue(!dataSet().contains("<ROW id="), "the row is gone");
    }

    @Test
    @Order(4)
    void aRowAddedByThePageIsANewConnectionNodeKeyedByItsPath() throws Exception {
        String reply = message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"connections\"><![CDATA[<CHANGES id=\"connections\">"
                + "<ROW id=\"new1\" action=\"added\"><VALUE id=\"name\">Field bus</VALUE></ROW></CHANGES>]]></P></PRIMITIVE_SUBMIT>");
        assertTrue(reply.contains("frameManager.postComplete();"), reply);
        // The added row becomes the node named "node" under connections, and its ~key child holds
        // that node's own path.
        String added = "/trees/config/connections/node";
        assertEquals("Field bus", CoreDatabaseServer.getNodeValue(added));
        assertEquals(added, CoreDatabaseServer.getNodeValue(added + "/~key"));
    }
}
