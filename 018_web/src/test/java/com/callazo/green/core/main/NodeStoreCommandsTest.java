/*
 * Starts a server on new data in design mode, with its BACnet/IP port, address and device instance
 * given as system properties. It writes a few nodes straight into the node store, then runs telnet
 * commands as an operator and checks their output and the nodes they leave behind. The node type
 * table in the resources directory is deleted before the start, and its former bytes are written
 * back in the finally block. That block also stops the app and clears each property set here, so
 * later tests in the same JVM see none of them.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The command line's commands on the node store of a server started on new data in design mode,
 * with the core's own node types (no table in the base) and its BACnet/IP settings.
 */
class NodeStoreCommandsTest {
    @Test
    void theCommandsFindTheirNodesOnAServerAsStarted() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Binding to port 0 lets the system pick a free UDP port. The socket closes at the end of
        // this try, so the server can bind that port itself.
        try (DatagramSocket free = new DatagramSocket(0, loopback)) {
            System.setProperty("bacnet.ip.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("bacnet.ip.address", "127.0.0.1");
        System.setProperty("bacnet.deviceinstance", "77");
        System.setProperty("callazo.green.designmode", "true");
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        // Null means no table existed, so the finally block leaves it deleted instead of writing
        // an empty file.
        byte[] tableBefore = table.exists() ? Files.readAllBytes(table.toPath()) : null;
        Files.deleteIfExists(table.toPath());
        try {
            // The HTTP port is a second free port. The BACnet properties above are set before this
            // call so the start reads them.
            LoginPathTest.startOnNewData(Http.freePort());
            Operator.addOperator("storetester", "Store tester", "secret".toCharArray(), "*");
            // a definition with a value set; a site's network with a router and a device behind it
            String[] nodes = {"/trees/geographic/def/~nodetype", "300", "/trees/geographic/def/~valuesets/cool", "Cooling",
                    "/trees/network/site/~nodetype", "105", "/trees/network/site/ip/~nodetype", "202",
                    "/trees/network/site/ip/r1/~nodetype", "233", "/trees/network/site/ip/r1/~deviceid", "8:7001",
                    "/trees/network/site/ip/r1/~instancenumber", "7001", "/trees/network/site/ip/r1/mstp/~nodetype", "202",
                    "/trees/network/site/ip/r1/mstp/d1/~nodetype", "204", "/trees/network/site/ip/r1/mstp/d1/~deviceid", "8:7002",
                    "/trees/geographic/m/~mount", "m.properties"};
            // The array holds path/value pairs, so the loop steps by two. Its 22 entries give 11
            // puts, and an odd length would read past the end.
            for (int i = 0; i < nodes.length; i += 2)
                CoreDatabaseServer.putNode(nodes[i], nodes[i + 1]);
            // the mount file, changed outside the server, lost the area of an equipment
            Files.writeString(new File(CoreDatabaseServer.getDataDir(), "m.properties").toPath(),
                    "/trees/geographic/m/lost/ahu=AHU\n/trees/geographic/m/lost/ahu/~nodetype=207\n");
            // The telnet port is read from the telnet.port system property.
            try (Socket telnet = Telnet.connect(loopback, Integer.getInteger("telnet.port"))) {
                // With a 20 s read timeout, a command whose prompt never arrives fails the test
                // instead of hanging it.
                telnet.setSoTimeout(20000);
                InputStream in = telnet.getInputStream();
                OutputStream out = telnet.getOutputStream();
                Telnet.login(in, out, "storetester", "secret");
                // the devices of the network the start connects, by its global name #bacnetip
                String count = Telnet.command(in, out, "checklimits");
                // Two devices are expected: the nodes above give two device ids, 8:7001 and
                // 8:7002.
                assertTrue(count.contains("Device Count is 2"), count);
                // The gsh -c command runs at the definition node, and the expected row pairs the
                // value set's name cool with its value Cooling.
                String sets = Telnet.command(in, out, "gsh -n /trees/geographic/def -c 'vs list'");
                assertTrue(sets.contains("cool            Cooling"), sets);
                // (it reads the server's device instance)
                Telnet.command(in, out, "vrouter vr.xml");
                String xml = Files.readString(new File(Core.getSystemDirectory(), "vr.xml").toPath(), StandardCharsets.UTF_8);
                // The file must name instance 7001, the one written for r1, and end with the
                // closing beans tag, so a file cut short fails.
                assertTrue(xml.contains("p:instance=\"7001\"") && xml.trim().endsWith("</beans>"), xml);
                // The remount comes first, in the same command line, so the mount file rewritten
                // above is read before recovereq fixall looks for equipment.
                String fixed = Telnet.command(in, out, "gsh -n /trees/geographic/m -c 'remount'; recovereq fixall");
                assertTrue(fixed.contains("Fixed equipment dbids: "), fixed);
                Telnet.send(out, "exit\r\n");
            }
            // These checks run after exit. The equipment that lost its area sits under
            // recover_area, which has type 9, and keeps the type 207 from the mount file.
            assertEquals("9", CoreDatabaseServer.getNodeValue("/trees/geographic/recover_area/~nodetype"));
            assertEquals("207", CoreDatabaseServer.getNodeValue("/trees/geographic/recover_area/ahu/~nodetype"));
        } finally {
            CoreApp.stop();
            for (String setting : new String[]{"bacnet.ip.port", "bacnet.ip.address", "bacnet.deviceinstance", "callazo.green.designmode"})
                System.clearProperty(setting);
            // Only a table that existed before is written back.
            if (tableBefore != null)
                Files.write(table.toPath(), tableBefore);
        }
    }
}
