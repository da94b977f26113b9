package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Texts the web UI shows in place of their keys, on a server started on new core data with a
 * BACnet/IP connection on loopback, logged in as the administrator: a connection's state, the typed
 * command shutdown's answer and the action buttons' tool tips.
 */
class ShownTextsTest {
    private static Http http;
    private static String wbs;

    @BeforeAll
    static void start() throws Exception {
        int port = Http.freePort();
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
        wbs = http.login("administrator", printedPassword);
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    @Test
    void theConnectionsDataSetShowsTheStateAsText() throws Exception {
        http.get("/~abspath/trees/geographic?page=/_common/lvl5/connections.jsp&wbs=" + wbs + "&lcount=1");
        String xml = http.get("/_common/servlet/lvl5/cjxml?wbs=" + wbs + "&id=connections").body();
        assertTrue(xml.contains("<VALUE id=\"stateTextPrimitive\">Connected</VALUE>"), xml);
    }

    @Test
    void theTypedCommandShutdownAnswersWithItsText() throws Exception {
        String answer = http.get("/_common/servlet/lvl5/manualcommand?wbs=" + wbs + "&id="
                + CoreDatabaseServer.getDbid("/trees/geographic") + "&action=shutdown").body();
        assertTrue(answer.contains("use the management tool to shut it down.</BODY>"), answer);
    }

    @Test
    void anActionWithoutHoverTextGetsAnEmptyToolTip() throws Exception {
        http.get("/~abspath/trees/geographic?wbs=" + wbs + "&lcount=2");
        String actionSet = http.get("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=2&asid=-1").body();
        assertTrue(actionSet.contains("top.actButtons['properties'].setToolTip('');"), actionSet);
        assertFalse(actionSet.contains("'null'"), actionSet);
    }
}
